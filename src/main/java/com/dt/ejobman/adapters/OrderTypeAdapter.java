/*
 * Shows order types in dialog_row views, each with its OrderTypeName. The row's icon is shown or
 * hidden according to the type's isVis for the selectedUno given at construction. Rows are
 * recycled through a TextHolder tag, and count, items and ids all come from OrderList.
 */
package com.dt.ejobman.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.dt.ejobman.R;
import com.dt.ejobman.models.OrderType;
import com.dt.ejobman.utils.TypeFacedTextView;

import java.util.List;

public class OrderTypeAdapter extends ArrayAdapter<OrderType> {
    int progress;
    Typeface tf;
    private LayoutInflater inflator;
    int total;
    private List<OrderType> OrderList;
    private Activity context;
    private int layoutResourceId;
    /**
     * Passed to each order type's isVis, so the type decides whether its row shows the icon.
     */
    int selectedUno = 0;
    ListView lv;

    /**
     * The super constructor gets no items, so getCount and getItem read OrderList.
     */
    public OrderTypeAdapter(Activity _context,
                            int _selectedUno,
                            int textViewResourceId,
                            List<OrderType> orderTypes) {
        super(_context, textViewResourceId);
        selectedUno = _selectedUno;
        this.OrderList = orderTypes;
        inflator = _context.getLayoutInflater();
        context = _context;
        layoutResourceId = textViewResourceId;
        getFilter();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View row = convertView;
        TextHolder holder;

        // A new row is inflated and its views cached only when none can be recycled.
        if (row == null) {

            if (inflator != null) {
                row = inflator.inflate(R.layout.dialog_row, parent, false);
            }

            holder = new TextHolder();

            holder.text = (TypeFacedTextView) row.findViewById(R.id.dialogText);
            holder.icon = (ImageView) row.findViewById(R.id.icon);
            row.setTag(holder);

        } else {

            holder = (TextHolder) row.getTag();
        }

        holder.text.setText(OrderList.get(position).OrderTypeName);
        // The icon's visibility is set on every bind, so a recycled row does not keep the marker
        // of the type it showed before.
        holder.icon.setVisibility(OrderList.get(position).isVis(selectedUno));

        return row;
    }


    @Override
    public int getCount() {
        return OrderList.size();
    }

    @Override
    public OrderType getItem(int item) {
        return OrderList.get(item);
    }

    @Override
    public void notifyDataSetChanged() {
        // refresh your Adapter data.
        super.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The id is the index in OrderList.
        return position;
    }


    // to prevent lookup for findViewById()
    static class TextHolder {
        TypeFacedTextView text;
        ImageView icon;
    }
}

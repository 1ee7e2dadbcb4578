/*
 * Shows payment types in dialog_row views, the same row layout OrderTypeAdapter uses, each with
 * its PaymentTypeName. The row's icon is shown or hidden by the type's isVis for the selectedUno
 * fixed at construction. Rows are recycled through a TextHolder tag. Count, items and ids all come
 * from the paymentTypes list.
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
import com.dt.ejobman.models.PaymentType;
import com.dt.ejobman.utils.TypeFacedTextView;

import java.util.List;

public class PaymentTypeAdapter extends ArrayAdapter<PaymentType> {
    int progress;
    Typeface tf;
    private LayoutInflater inflator;
    int total;
    private List<PaymentType> paymentTypes;
    private Activity context;
    private int layoutResourceId;
    /**
     * Passed to each payment type's isVis, so the type decides whether its row shows the icon.
     */
    int selectedUno = 0;
    ListView lv;

    public PaymentTypeAdapter(Activity _context,
                              int _selectedUno,
                              int textViewResourceId,
                              List<PaymentType> paymentTypes) {
        // No items go to the super constructor, so getCount and getItem read paymentTypes.
        super(_context, textViewResourceId);
        selectedUno = _selectedUno;
        this.paymentTypes = paymentTypes;
        inflator = _context.getLayoutInflater();
        context = _context;
        layoutResourceId = textViewResourceId;
        getFilter();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View row = convertView;
        TextHolder holder;

        // A row is inflated and its views looked up only when the ListView has none to recycle.
        if (row == null) {

            if (inflator != null) {
                row = inflator.inflate(R.layout.dialog_row, parent, false);
            }

            holder = new TextHolder();

            holder.text = (TypeFacedTextView) row.findViewById(R.id.dialogText);
            holder.icon = (ImageView) row.findViewById(R.id.icon);
            row.setTag(holder);

        } else {

            // A recycled row carries the holder it was tagged with at inflation.
            holder = (TextHolder) row.getTag();
        }

        holder.text.setText(paymentTypes.get(position).PaymentTypeName);
        // The icon's visibility is reset on each bind, so a recycled row does not carry over the
        // marker of its previous payment type.
        holder.icon.setVisibility(paymentTypes.get(position).isVis(selectedUno));

        return row;
    }


    @Override
    public int getCount() {
        return paymentTypes.size();
    }

    @Override
    public PaymentType getItem(int item) {
        return paymentTypes.get(item);
    }

    @Override
    public void notifyDataSetChanged() {
        // refresh your Adapter data.
        super.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in paymentTypes.
        return position;
    }


    // to prevent lookup for findViewById()
    static class TextHolder {
        TypeFacedTextView text;
        ImageView icon;
    }
}

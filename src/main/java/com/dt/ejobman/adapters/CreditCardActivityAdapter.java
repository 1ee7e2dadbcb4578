/*
 * Binds credit cards to rows of credit_card_activity_row. Each row shows the card's starred
 * number, a bitmap the card produces, and a check box whose visibility the card derives from
 * selectedUno. Rows are recycled through a TextHolder tag. Count and items come from the cards
 * list. The adapter never changes selectedUno after construction.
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
import com.dt.ejobman.models.CreditCard;
import com.dt.ejobman.utils.InertCheckBox;
import com.dt.ejobman.utils.TypeFacedTextView;

import java.util.List;

public class CreditCardActivityAdapter extends ArrayAdapter<CreditCard> {
    int progress;
    Typeface tf;
    private LayoutInflater inflator;
    int total;
    private List<CreditCard> cards;
    private Activity context;
    private int layoutResourceId;
    /**
     * Passed to each card's getRadiBtnVis, so the card decides whether its box shows.
     */
    int selectedUno = 0;
    ListView lv;

    public CreditCardActivityAdapter(Activity _context,
                                     int _selectedUno,
                                     int textViewResourceId,
                                     List<CreditCard> cards) {
        // No items go to the super constructor, so getCount and getItem read cards instead.
        super(_context, textViewResourceId);
        selectedUno = _selectedUno;
        this.cards = cards;
        inflator = _context.getLayoutInflater();
        context = _context;
        layoutResourceId = textViewResourceId;
        getFilter();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View row = convertView;
        TextHolder holder;

        // Views are looked up only for a newly inflated row. Recycled rows reuse the holder stored
        // in their tag.
        if (row == null) {

            if (inflator != null) {
                row = inflator.inflate(R.layout.credit_card_activity_row, parent, false);
            }

            holder = new TextHolder();

            holder.text = (TypeFacedTextView) row.findViewById(R.id.dialogText);
            holder.secIcon = (ImageView) row.findViewById(R.id.secIcon);
            holder.radioBtn = (InertCheckBox) row.findViewById(R.id.radiobutton);
            row.setTag(holder);

        } else {

            holder = (TextHolder) row.getTag();
        }

        holder.text.setText(cards.get(position).getStarredCreditCardNo());
        // Visibility is set on every bind, not only when the row is inflated. Without that, a
        // recycled row would keep the box state of the card it showed before.
        holder.radioBtn.setVisibility(cards.get(position).getRadiBtnVis(selectedUno));
        // The bitmap is fetched again on every bind, including for recycled rows.
        holder.secIcon.setImageBitmap(cards.get(position).getBitmap(context));

        return row;
    }


    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public CreditCard getItem(int item) {
        return cards.get(item);
    }

    @Override
    public void notifyDataSetChanged() {
        // refresh your Adapter data.
        super.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in cards, so they stay valid only while that list keeps its order.
        return position;
    }


    // to prevent lookup for findViewById()
    static class TextHolder {
        TypeFacedTextView text;
        ImageView secIcon;
        InertCheckBox radioBtn;
    }
}

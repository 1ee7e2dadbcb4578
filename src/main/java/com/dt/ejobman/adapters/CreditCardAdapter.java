/*
 * Fills a dialog list with credit cards using credit_card_dialog_row. Each row shows the starred
 * card number and a bitmap the card produces. An extra icon is shown or hidden by the card's
 * getVis, given the selectedUno fixed at construction. Rows are recycled through a TextHolder tag,
 * and count and items are read from cards.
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
import com.dt.ejobman.utils.TypeFacedTextView;

import java.util.List;

public class CreditCardAdapter extends ArrayAdapter<CreditCard> {
    int progress;
    Typeface tf;
    private LayoutInflater inflator;
    int total;
    private List<CreditCard> cards;
    private Activity context;
    private int layoutResourceId;
    /**
     * Passed to each card's getVis, so the card alone decides whether its icon shows.
     */
    int selectedUno = 0;
    ListView lv;

    public CreditCardAdapter(Activity _context,
                             int _selectedUno,
                             int textViewResourceId,
                             List<CreditCard> cards) {
        // The super constructor gets no items, so getCount and getItem read cards.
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

        // Only a newly inflated row has its views looked up. Recycled rows reuse the holder from
        // their tag.
        if (row == null) {

            if (inflator != null) {
                row = inflator.inflate(R.layout.credit_card_dialog_row, parent, false);
            }

            holder = new TextHolder();

            holder.text = (TypeFacedTextView) row.findViewById(R.id.dialogText);
            holder.icon = (ImageView) row.findViewById(R.id.icon);
            holder.secIcon = (ImageView) row.findViewById(R.id.secIcon);
            row.setTag(holder);

        } else {

            holder = (TextHolder) row.getTag();
        }

        holder.text.setText(cards.get(position).getStarredCreditCardNo());
        holder.secIcon.setImageBitmap(cards.get(position).getBitmap(context));
        // The icon's visibility is reset on every bind, so a recycled row does not keep the marker
        // of the card it showed before.
        holder.icon.setVisibility(cards.get(position).getVis(selectedUno));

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
        // Positions double as ids, so an id means the card at that index of cards.
        return position;
    }


    // to prevent lookup for findViewById()
    static class TextHolder {
        TypeFacedTextView text;
        ImageView icon;
        ImageView secIcon;
    }
}

package com.dt.ejobman.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dt.ejobman.R;
import com.dt.ejobman.utils.TypefaceCache;

/**
 * Country spinner. The closed view shows plain text, and the dropdown adds a flag chosen by
 * position.
 */
public class SpinnerCountryAdapter extends ArrayAdapter<String> {

    Context ctx;

    LayoutInflater inflater;

    String[] countries;
    int textViewId;

    public SpinnerCountryAdapter(Context context, LayoutInflater _inflater, int textViewResourceId, String[] objects) {
        // The same array goes to super and into countries, and count and items are read from
        // countries.
        super(context, textViewResourceId, objects);
        ctx = context;
        inflater = _inflater;
        countries = objects;
        textViewId = textViewResourceId;
    }

    public int getCount(){
        return countries.length;
    }

    public String getItem(int position){
        return countries[position];
    }

    public long getItemId(int position){
        return position;
    }

//    view shown while the spinner is closed.
    public View getView(int position, View convertView, ViewGroup parent) {
        // Builds a fresh TextView on every call, at 16sp, in the app font.
        TextView label = new TextView(ctx);
        label.setTextSize(16);
        label.setTypeface(TypefaceCache.get(ctx.getAssets(), ctx.getResources().getString(R.string.app_font)));
        label.setText(countries[position]);
        return label;
    }

//    view shown for each item of the opened dropdown.
    public View getDropDownView(int position,View convertView,ViewGroup parent) {
        // Inflates a new row for every dropdown item, without using convertView.
        View row = inflater.inflate(R.layout.spinner_row, parent,false);
        TextView label = (TextView) row.findViewById(R.id.txtSpinner);
        ImageView im=(ImageView) row.findViewById(R.id.spinnerImg);
        im.setImageResource(getDrawableFlag(position));
        label.setTypeface(TypefaceCache.get(ctx.getAssets(), ctx.getResources().getString(R.string.app_font)));
        label.setText(countries[position]);
        return row;
    }

    /**
     * Flags follow the position, not the text, so countries must be listed in the same order as
     * these cases. Positions past 3 fall back to the launcher icon.
     */
    public int getDrawableFlag(int pos) {
        int drawable;

        switch (pos) {
            case 0:
                drawable = R.drawable.ae;
                break;

            case 1:
                drawable = R.drawable.om;
                break;
            case 2:
                drawable = R.drawable.sa;
                break;
            case 3:
                drawable = R.drawable.qa;
                break;
            default:
                drawable = R.mipmap.ic_launcher;
                break;
        }
        return drawable;
    }

}

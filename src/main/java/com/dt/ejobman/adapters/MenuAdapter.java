/*
 * Binds menu entries to menu_row views. Each row shows the entry's menuText and the drawable whose
 * resource id is stored in its icon field. Rows are recycled through a TextHolder tag that caches
 * the text and image views. Count, items and ids all come from the menus list given to the
 * constructor.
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
import com.dt.ejobman.models.Menu;
import com.dt.ejobman.utils.TypeFacedTextView;

import java.util.List;

public class MenuAdapter extends ArrayAdapter<Menu> {
    int progress;
    Typeface tf;
    private LayoutInflater inflator;
    int total;
    private List<Menu> menus;
    private Activity context;
    private int layoutResourceId;
    ListView lv;
    int blueColor;

    public MenuAdapter(Activity _context,
                       int textViewResourceId,
                       List<Menu> menus) {
        // The super constructor gets no items, so count and items come from menus.
        super(_context, textViewResourceId);
        this.menus = menus;
        inflator = _context.getLayoutInflater();
        context = _context;
        layoutResourceId = textViewResourceId;
        getFilter();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View row = convertView;
        TextHolder holder;

        // Views are inflated and looked up only when the ListView offers no recycled row.
        if (row == null) {

            if (inflator != null) {
                row = inflator.inflate(R.layout.menu_row, parent, false);
            }

            holder = new TextHolder();

            holder.text = (TypeFacedTextView) row.findViewById(R.id.menutext);
            holder.icon = (ImageView) row.findViewById(R.id.icon);
            row.setTag(holder);

        } else {

            // A recycled row carries the holder it was tagged with when it was first inflated.
            holder = (TextHolder) row.getTag();
        }

        holder.text.setText(menus.get(position).menuText);
        // icon holds a drawable resource id, not a bitmap, so it is set with setImageResource.
        holder.icon.setImageResource(menus.get(position).icon);

        return row;
    }


    @Override
    public int getCount() {
        return menus.size();
    }

    @Override
    public Menu getItem(int item) {
        return menus.get(item);
    }

    @Override
    public void notifyDataSetChanged() {
        // refresh your Adapter data.
        super.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the index into menus.
        return position;
    }


    // to prevent lookup for findViewById()
    static class TextHolder {
        TypeFacedTextView text;
        ImageView icon;
    }
}

/*
 * Lists nearby places in nearbyplace_row views. Each row shows the place's icon, name and
 * vicinity, plus a distance text that the place computes from curLatlng. When a row is first
 * inflated and the device's default language is Arabic, the row is aligned to the end. Rows are
 * recycled through a TextHolder tag, and count and items come from the places list.
 */
package com.dt.ejobman.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dt.ejobman.R;
import com.dt.ejobman.models.NearbyPlace;
import com.dt.ejobman.utils.TypeFacedTextView;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

public class NearByPlaceAdapter extends ArrayAdapter<NearbyPlace> {
    int progress;
    Typeface tf;
    private LayoutInflater inflator;
    int total;
    private List<NearbyPlace> places;
    private Activity context;
    private int layoutResourceId;
    ListView lv;
    int blueColor;
    /**
     * Reference point for the distance text on every row. The map fragments move it to the
     * position each rebuilt list is for.
     */
    public LatLng curLatlng;
    public NearByPlaceAdapter(Activity _context,LatLng _curLatlng,
                          int textViewResourceId,
                          List<NearbyPlace> places) {
        super(_context, textViewResourceId);
        this.places = places;
        curLatlng=_curLatlng;
        inflator = _context.getLayoutInflater();
        context = _context;
        layoutResourceId = textViewResourceId;
        getFilter();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View row = convertView;
        TextHolder holder;

        // The language check and gravity change happen only at inflation, so a recycled row keeps
        // the alignment it was created with.
        if (row == null) {

            if (inflator != null) {
                row = inflator.inflate(R.layout.nearbyplace_row, parent, false);
            }
            // Languages are compared by their English display names. Any Arabic default, such as
            // ar-EG, reports "Arabic", which equals the display name of plain "ar".
            Locale locale1 = new Locale("ar");
            String langname=locale1.getDisplayName(Locale.ENGLISH);
            String currentLang= Locale.getDefault().getDisplayLanguage(Locale.ENGLISH);
            // align the row to the end when the device language is Arabic
            if(langname.equals(currentLang)) {
                // The cast requires the root of nearbyplace_row to be a LinearLayout.
                LinearLayout ln = (LinearLayout)row;
                if(ln!=null)
                // set row gravity
                ln.setGravity(Gravity.END);
            }


            holder = new TextHolder();

            holder.locText = (TypeFacedTextView) row.findViewById(R.id.nearbyText);
            holder.locSubText = (TypeFacedTextView) row.findViewById(R.id.nearbySubText);
            holder.nearByLocDiffMtr = (TypeFacedTextView) row.findViewById(R.id.nearByLocDiffMtr);
            holder.icon = (ImageView) row.findViewById(R.id.icon);
            row.setTag(holder);

        } else {

            holder = (TextHolder) row.getTag();
        }


        holder.icon.setImageResource(places.get(position).getIcon());
        holder.locSubText.setText(places.get(position).vicinity);
        holder.locText.setText(places.get(position).name);
        // The distance is recomputed from curLatlng on every bind. After curLatlng moves, rows
        // show the new distances once they are bound again, for example after
        // notifyDataSetChanged.
        holder.nearByLocDiffMtr.setText(places.get(position).getDistanceDiff(curLatlng));

        return row;
    }


    @Override
    public int getCount() {
        return places.size();
    }

    @Override
    public NearbyPlace getItem(int item) {
        return places.get(item);
    }

    @Override
    public void notifyDataSetChanged() {
        // refresh your Adapter data.
        super.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids are indexes into places, so they change whenever the list is replaced or reordered.
        return position;
    }


    // to prevent lookup for findViewById()
    static class TextHolder {
        TypeFacedTextView locText;
        TypeFacedTextView locSubText;
        TypeFacedTextView nearByLocDiffMtr;
        ImageView icon;
    }
}

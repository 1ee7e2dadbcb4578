/*
 * Shows vehicle groups in a dialog list, each row holding the group name and an icon. The icon's
 * visibility depends on the selected group uno passed to the constructor. That uno is stored once
 * and handed to each group's isVis whenever a row is bound. getView reuses rows through a holder
 * kept in the view tag, and getCount and getItem read the caller's list directly.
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
import com.dt.ejobman.models.VehicleGroup;
import com.dt.ejobman.utils.TypeFacedTextView;

import java.util.List;

public class VehicleGroupAdapter extends ArrayAdapter<VehicleGroup> {
    ListView lv;
    int progress, total, selectedUno=0;
    Typeface tf;

    private static class TextHolder {
        TypeFacedTextView text;
        ImageView icon;
    }

    private List<VehicleGroup> vehicleGroups;
    private int layoutResourceId;
    private Activity context;
    private LayoutInflater inflator;

    /**
     * Nothing in this class changes selectedUno after construction, so highlighting a different
     * group needs the field set again or a new adapter.
     */
    public VehicleGroupAdapter(Activity _context,int _selectedUno, int textViewResourceId, List<VehicleGroup> vehicleGroups) {
        super(_context, textViewResourceId);
        this.selectedUno=_selectedUno;

        this.vehicleGroups = vehicleGroups;
        this.inflator = _context.getLayoutInflater();
        this.context = _context;
        this.layoutResourceId = textViewResourceId;

        getFilter();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        TextHolder holder;

        if (row == null) {
            if (inflator != null)
                row = inflator.inflate(R.layout.dialog_row,
                        parent, false);
            holder = new TextHolder();
            holder.text = (TypeFacedTextView) row.findViewById(R.id.dialogText);
            holder.icon= (ImageView) row.findViewById(R.id.icon);
            row.setTag(holder);

        } else {
            holder = (TextHolder) row.getTag();

        }

        holder.text.setText(vehicleGroups.get(position).VehicleGroupName);
        // The visibility is recomputed from isVis and the stored selection on every bind. A
        // recycled row therefore never keeps the icon state of the group it showed before.
        holder.icon.setVisibility(vehicleGroups.get(position).isVis(selectedUno));
        return row;
    }

    @Override
    public int getCount() {

        return vehicleGroups.size();
    }

    @Override
    public VehicleGroup getItem(int item) {
        return vehicleGroups.get(item);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }


}

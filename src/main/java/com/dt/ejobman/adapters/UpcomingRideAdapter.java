/*
 * Binds a list of upcoming bookings to ListView rows. Each row shows the order id, pickup landmark
 * and time, drop-off landmark, vehicle registration, driver name and driver phone, each after a
 * localized label. The constructor keeps the caller's list and the activity's inflater. getView
 * inflates upcoming_row only when no recycled view is given, caches its views in a holder stored
 * as the view tag, and then fills them from the booking at that position. getCount and getItem
 * read the same list, so the rows follow whatever that list holds when the view is redrawn.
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
import com.dt.ejobman.models.UpcomingBookingData;
import com.dt.ejobman.utils.TypeFacedTextView;

import java.util.List;

public class UpcomingRideAdapter extends ArrayAdapter<UpcomingBookingData> {
    ListView lv;
    int progress, total;
    Typeface tf;
    int blueColor;
    private static class TextHolder {
        TypeFacedTextView orderId;
        TypeFacedTextView pickupLmk;
        TypeFacedTextView pickupTime;
        TypeFacedTextView dropOffLmk;
        TypeFacedTextView vehicleId;
        TypeFacedTextView driverName;
        ImageView icon;
        TypeFacedTextView driverMob;
    }

    private List<UpcomingBookingData> OrderList;
    private int layoutResourceId;
    private Activity context;
    private LayoutInflater inflator;

    /**
     * The superclass is given no items, so rows appear only through the overridden getCount and
     * getItem. Those read the bookings list held here, which is the caller's own list object
     * rather than a copy of it.
     */
    public UpcomingRideAdapter(Activity _context, int textViewResourceId, List<UpcomingBookingData> bookings) {
        super(_context, textViewResourceId);
        this.OrderList = bookings;
        this.inflator = _context.getLayoutInflater();
        this.context = _context;
        this.layoutResourceId = textViewResourceId;

        getFilter();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        TextHolder holder;

        // A null convertView means there is no recycled row to reuse. The findViewById lookups
        // therefore run only here, and later binds of the same row fetch the holder back from its
        // tag.
        if (row == null) {
            if (inflator != null)
                row = inflator.inflate(R.layout.upcoming_row,
                        parent, false);
            holder = new TextHolder();
            holder.orderId= (TypeFacedTextView) row.findViewById(R.id.orderId);
            holder.pickupLmk = (TypeFacedTextView) row.findViewById(R.id.pickupLmk);
            holder.pickupTime = (TypeFacedTextView) row.findViewById(R.id.pickupTime);
            holder.dropOffLmk= (TypeFacedTextView) row.findViewById(R.id.dropOffLmk);
            holder.vehicleId = (TypeFacedTextView) row.findViewById(R.id.vehicle);
            holder.driverName = (TypeFacedTextView) row.findViewById(R.id.driver);
            holder.driverMob = (TypeFacedTextView) row.findViewById(R.id.driverMob);
            holder.icon= (ImageView) row.findViewById(R.id.icon);
            row.setTag(holder);

        } else {
            holder = (TextHolder) row.getTag();

        }

        // Each text is the label resource joined to the field value. For example, a label "Order:
        // " with OrderId 42 shows "Order: 42", and a null field shows the word "null" through
        // string concatenation.
        holder.orderId.setText(context.getString(R.string.order_id_text) + OrderList.get(position).OrderId);
        holder.pickupLmk.setText(context.getString(R.string.pickup_text) + OrderList.get(position).PickUpLandMark);
        holder.pickupTime.setText(context.getString(R.string.pick_up_time_text) + OrderList.get(position).PickUpTime);
        holder.dropOffLmk.setText(context.getString(R.string.drop_off) + OrderList.get(position).DropOffLandMark);
        holder.vehicleId.setText(context.getString(R.string.vehicle_text) + OrderList.get(position).RegistrationNo);
        holder.driverName.setText(context.getString(R.string.driver_text) + OrderList.get(position).DriverName);
        holder.driverMob.setText(context.getString(R.string.phone_text) + OrderList.get(position).DriverMobileNo);
        return row;
    }

    @Override
    public int getCount() {

            // The row count comes straight from the supplied list, so the caller must change that
            // list and then call notifyDataSetChanged to change what is shown.
            return OrderList.size();
    }

    @Override
    public UpcomingBookingData getItem(int item) {
        return OrderList.get(item);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id does not stay with its booking when the list is
        // reordered or shrunk.
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

}

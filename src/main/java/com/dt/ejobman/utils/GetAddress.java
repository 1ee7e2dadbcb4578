/*
 * Turns a LatLng into one readable address string on a background thread and announces it to the
 * app by broadcast. doInBackground asks Geocoder for a single match and joins its address lines.
 * onPostExecute runs back on the main thread and wraps the string in a REVERSE_GEOCODE intent for
 * receivers registered elsewhere.
 */
package com.dt.ejobman.utils;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Reverse geocodes one point off the main thread and broadcasts the address ("N/A" when none is
 * found) as REVERSE_GEOCODE with extra REVERSE_GEOCODE_EXTRA. A cancelled task broadcasts nothing.
 */
public class GetAddress extends AsyncTask<LatLng, Void, String> {
    public static final String NOT_AVAILABLE = "N/A";
    private final Context mContext;

    public GetAddress(Context ctx) {
        // The application context outlives the activity, so a late result leaks nothing.
        mContext = ctx.getApplicationContext();
    }

    @Override
    protected String doInBackground(LatLng... params) {
        // When the task runs without a point, the result is N/A, and that is still broadcast.
        if (params == null || params.length == 0 || params[0] == null)
            return NOT_AVAILABLE;
        try {
            Geocoder geocoder = new Geocoder(mContext);
            // Only the first address is used, so one result is all that is requested.
            List<Address> addresses = geocoder.getFromLocation(params[0].latitude, params[0].longitude, 1);
            if (addresses == null || addresses.isEmpty())
                return NOT_AVAILABLE;
            Address address = addresses.get(0);
            StringBuilder text = new StringBuilder();
            // getMaxAddressLineIndex is -1 when the address has no lines, so the loop is skipped
            // and N/A is returned. Lines "12 Main St", " " and " Dubai " give "12 Main St, Dubai".
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                String line = address.getAddressLine(i);
                if (line == null || line.trim().isEmpty())
                    continue;
                if (text.length() > 0)
                    text.append(", ");
                text.append(line.trim());
            }
            return text.length() > 0 ? text.toString() : NOT_AVAILABLE;
        } catch (Exception e) {
            GenUtils.Log("GetAddress", "Reverse geocoding failed: " + e.getMessage());
            return NOT_AVAILABLE;
        }
    }

    @Override
    protected void onPostExecute(String address) {
        Intent intent = new Intent(Constants.REVERSE_GEOCODE);
        // Limits delivery to receivers in this app's own package.
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(Constants.REVERSE_GEOCODE_EXTRA, address);
        mContext.sendBroadcast(intent);
    }
}

/*
 * A nearby place with its name, vicinity and coordinates; it reports its distance from a given
 * point and chooses a star or location icon.
 */
package com.dt.ejobman.models;

import android.location.Location;

import com.dt.ejobman.R;
import com.google.android.gms.maps.model.LatLng;

public class NearbyPlace {
    public String vicinity;
    public double latitude;
    public double longitude;
    public String name;
    public boolean isUserFavLocation=false;

    /**
     * distanceBetween writes metres into results[0]; the extra slots receive bearings.
     */
    public float getDistanceInMetre(LatLng curLatLng) {
        float[] results = new float[3];
        Location.distanceBetween(latitude, longitude, curLatLng.latitude, curLatLng.longitude, results);
        return results[0];
    }

    public String getDistanceDiff(LatLng curLatLng) {
        float[] results = new float[3];
        String distDiff = "";
        if (curLatLng == null)
            return "";
        Location.distanceBetween(this.latitude, this.longitude, curLatLng.latitude, curLatLng.longitude, results);
        // Example: 850.5 m formats as "850.50 mtr" and 2500 m as "2.50 km"; format uses the
        // default locale for the decimal mark.
        if (results[0] < 1000)
            distDiff = String.format("%.2f", results[0]) + " mtr";
        else
            distDiff = String.format("%.2f", results[0] / 1000) + " km";

        return distDiff;
    }

    /**
     * A user favourite gets the star icon; any other place gets the red location icon.
     */
    public int getIcon() {
        if (isUserFavLocation)
            return R.drawable.ic_action_star_10;
        else
            return R.drawable.ic_action_location_red;
    }
}

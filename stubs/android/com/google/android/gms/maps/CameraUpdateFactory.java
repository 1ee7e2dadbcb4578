/*
 * Stand-in for Google Play services (maps), not the real SDK. Play services need the Play
 * services host app on the device and are not served for the support library this app is built
 * on, so this plain class carries only the members the app calls, with working behaviour.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** Makes camera moves. */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        if (latLng == null) {
            throw new NullPointerException("null camera target");
        }
        return new CameraUpdate(latLng, zoom);
    }
}

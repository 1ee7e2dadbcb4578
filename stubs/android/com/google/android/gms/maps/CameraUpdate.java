/*
 * Stand-in for Google Play services (maps), not the real SDK. Play services need the Play
 * services host app on the device and are not served for the support library this app is built
 * on, so this plain class carries only the members the app calls, with working behaviour.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera move for GoogleMap.moveCamera: the new target and zoom level. */
public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}

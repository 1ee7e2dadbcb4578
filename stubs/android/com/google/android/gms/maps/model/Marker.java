/*
 * Stand-in for Google Play services (maps), not the real SDK. Play services need the Play
 * services host app on the device and are not served for the support library this app is built
 * on, so this plain class carries only the members the app calls, with working behaviour.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

/** A marker placed on a map by GoogleMap.addMarker. */
public final class Marker {

    private final Collection<Marker> owner;
    private final LatLng position;
    private final BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private final boolean flat;

    /**
     * Used by the stand-in GoogleMap: the marker copies the options and keeps the map's marker
     * collection so remove() can take it off the map.
     */
    public Marker(MarkerOptions options, Collection<Marker> owner) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in marker options");
        }
        this.owner = owner;
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
        this.flat = options.isFlat();
    }

    /** Takes the marker off its map. Removing a marker twice does nothing. */
    public void remove() {
        owner.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    @Override
    public String toString() {
        return "Marker{position=" + position + ", icon=" + (icon == null ? "default" : icon.getResourceId())
                + ", anchor=(" + anchorU + "," + anchorV + "), flat=" + flat + "}";
    }
}

/*
 * Stand-in for Google Play services (common), not the real SDK. Play services need the Play
 * services host app on the device and are not served for the support library this app is built
 * on, so this plain class carries only the members the app calls, with working behaviour.
 */
package com.google.android.gms.common;

/** Result codes of GoogleApiAvailability.isGooglePlayServicesAvailable. */
public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;

    private ConnectionResult() {
    }
}

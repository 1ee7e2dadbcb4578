package com.dt.ejobman;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dt.ejobman.models.BookingIData;
import com.dt.ejobman.models.NearbyPlace;
import com.dt.ejobman.models.PublicFavouriteLocationData;
import com.dt.ejobman.models.User;
import com.dt.ejobman.utils.Constants;
import com.dt.ejobman.utils.GenUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Application-wide state. Everything that must survive a process restart lives in the default
 * SharedPreferences (objects as Gson JSON); the user and the booking data are also cached in
 * static fields. The static getters work once onCreate has run.
 */
public class App extends Application {

    public static final String TAG = App.class.getSimpleName();

    public static String base_url = "";
    public static String SENDER_ID = "";

    private static final String PREF_LOGGED_IN = "is_logged_in";
    private static final String PREF_USER_NAME = "user_name";
    private static final String PREF_PASSWORD = "user_password";
    private static final String PREF_USER = "user_data";
    private static final String PREF_BOOKING_DATA = "booking_data";
    private static final String PREF_LAST_LAT = "last_lat";
    private static final String PREF_LAST_LON = "last_lon";
    private static final String PREF_GCM_UPDATED_BACKEND = "gcm_updated_backend";
    private static final String PREF_IN_ORDER = "is_in_order";
    private static final String PREF_PUSH_DATA = "push_data";
    private static final String PREF_DROP_OFF_AVAILABLE = "is_drop_off_available";
    private static final String PREF_DROP_OFF_LAT_LON = "drop_off_lat_lon";
    private static final String PREF_NOTIFICATION_ID = "notification_id";

    /**
     * Average city speed used by calculateETA, in metres per minute (30 km/h).
     */
    private static final double CITY_SPEED_METRES_PER_MINUTE = 30000.0 / 60.0;

    private static App mInstance;
    private static User mUser;
    private static BookingIData iData;
    private static Location mCurLocation;
    private static ProgressDialog mProgressDialog;
    private static WeakReference<Context> mProgressContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // A new process (or a new test application) starts from what the prefs hold.
        mUser = null;
        iData = null;
        mCurLocation = null;
        mProgressDialog = null;
        mProgressContext = null;
        base_url = getString(R.string.base_url);
        SENDER_ID = getString(R.string.gcm_sender_id);
    }

    public static SharedPreferences getmPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(mInstance.getApplicationContext());
    }

    /* ---------- user and booking data ---------- */

    /**
     * The object stored as Gson JSON under key, null when there is none or it cannot be read.
     */
    private static <T> T fromPrefs(String key, Class<T> type) {
        String json = getmPrefs().getString(key, null);
        if (json != null) {
            try {
                return new Gson().fromJson(json, type);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static User getmUser() {
        if (mUser == null)
            mUser = fromPrefs(PREF_USER, User.class);
        return mUser;
    }

    public static void setmUser(User user) {
        mUser = user;
        if (user == null)
            getmPrefs().edit().remove(PREF_USER).apply();
        else
            getmPrefs().edit().putString(PREF_USER, new Gson().toJson(user)).apply();
    }

    public static BookingIData getiData() {
        if (iData == null)
            iData = fromPrefs(PREF_BOOKING_DATA, BookingIData.class);
        return iData;
    }

    public static void setiData(BookingIData data) {
        iData = data;
        if (data == null) {
            getmPrefs().edit().remove(PREF_BOOKING_DATA).apply();
            return;
        }
        // The model's placeholder favouriteLocations list has no iterator, so a copy with a
        // real list (read by index) is what gets stored.
        BookingIData stored = new BookingIData();
        stored.orderTypes = data.orderTypes;
        stored.pTypes = data.pTypes;
        stored.vGTypes = data.vGTypes;
        stored.userSettings = data.userSettings;
        stored.cards = data.cards;
        stored.acceptedPtypes = data.acceptedPtypes;
        stored.favouriteLocations = copyOf(data.favouriteLocations);
        getmPrefs().edit().putString(PREF_BOOKING_DATA, new Gson().toJson(stored)).apply();
    }

    private static List<PublicFavouriteLocationData> copyOf(List<PublicFavouriteLocationData> list) {
        List<PublicFavouriteLocationData> copy = new ArrayList<PublicFavouriteLocationData>();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) != null)
                    copy.add(list.get(i));
            }
        }
        return copy;
    }

    /**
     * The user's saved locations as nearby places (isUserFavLocation true); empty without booking
     * data.
     */
    public static List<NearbyPlace> getFavLocations() {
        List<NearbyPlace> places = new ArrayList<NearbyPlace>();
        BookingIData data = getiData();
        if (data == null || data.favouriteLocations == null)
            return places;
        List<PublicFavouriteLocationData> favs = data.favouriteLocations;
        for (int i = 0; i < favs.size(); i++) {
            PublicFavouriteLocationData fav = favs.get(i);
            if (fav == null)
                continue;
            NearbyPlace place = new NearbyPlace();
            place.name = fav.FavouriteLocationName != null && !fav.FavouriteLocationName.isEmpty()
                    ? fav.FavouriteLocationName : fav.LocationName;
            place.vicinity = fav.LocationName != null ? fav.LocationName : "";
            place.latitude = fav.Latitude;
            place.longitude = fav.Longitude;
            place.isUserFavLocation = true;
            places.add(place);
        }
        return places;
    }

    /* ---------- sign-in state ---------- */

    public static boolean isLoggedIn() {
        return getmPrefs().getBoolean(PREF_LOGGED_IN, false);
    }

    public static void setLoggedIn(boolean loggedIn) {
        getmPrefs().edit().putBoolean(PREF_LOGGED_IN, loggedIn).apply();
    }

    public static String getUserName() {
        return getmPrefs().getString(PREF_USER_NAME, "");
    }

    public static void setUserName(String userName) {
        getmPrefs().edit().putString(PREF_USER_NAME, userName).apply();
    }

    public static String getPassword() {
        return getmPrefs().getString(PREF_PASSWORD, "");
    }

    public static void setPassword(String password) {
        getmPrefs().edit().putString(PREF_PASSWORD, password).apply();
    }

    public static void setGCMUpdatedBackend(boolean updated) {
        getmPrefs().edit().putBoolean(PREF_GCM_UPDATED_BACKEND, updated).apply();
    }

    /* ---------- ride state ---------- */

    /**
     * The raw tracking push data ("orderUno|orderId|DriverName|..."), "" when none.
     */
    public static String getPushData() {
        return getmPrefs().getString(PREF_PUSH_DATA, "");
    }

    public static void setPushData(String pushData) {
        getmPrefs().edit().putString(PREF_PUSH_DATA, pushData).apply();
    }

    public static boolean isInOrder() {
        return getmPrefs().getBoolean(PREF_IN_ORDER, false);
    }

    public static void setIsInOrder(boolean inOrder) {
        getmPrefs().edit().putBoolean(PREF_IN_ORDER, inOrder).apply();
    }

    public static boolean isDropOffAvailable() {
        return getmPrefs().getBoolean(PREF_DROP_OFF_AVAILABLE, false);
    }

    public static void setDropOffAvailable(boolean available) {
        getmPrefs().edit().putBoolean(PREF_DROP_OFF_AVAILABLE, available).apply();
    }

    /**
     * The drop-off point as "lat,lon", "" when none.
     */
    public static String getDropOffLatLon() {
        return getmPrefs().getString(PREF_DROP_OFF_LAT_LON, "");
    }

    public static void setDropOffLatLon(String latLon) {
        getmPrefs().edit().putString(PREF_DROP_OFF_LAT_LON, latLon == null ? "" : latLon).apply();
    }

    /* ---------- location ---------- */

    /**
     * The latest fix; before the first fix of this process, a location made from the last stored
     * position (0,0 when there never was one).
     */
    public static Location getCurLocation() {
        if (mCurLocation != null)
            return mCurLocation;
        Location last = new Location("stored");
        last.setLatitude(getLastLat());
        last.setLongitude(getLastLon());
        return last;
    }

    public static void setCurLocation(Location location) {
        if (location == null)
            return;
        mCurLocation = location;
        getmPrefs().edit()
                .putLong(PREF_LAST_LAT, Double.doubleToRawLongBits(location.getLatitude()))
                .putLong(PREF_LAST_LON, Double.doubleToRawLongBits(location.getLongitude()))
                .apply();
    }

    private static final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            setCurLocation(location);
            mInstance.sendBroadcast(new Intent(Constants.LOCATION_RECEVIER));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            startLocationUpdates();
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Listens on GPS (fine permission) and network (fine or coarse) while they are enabled, for the
     * screen in front (home or tracking); each fix is stored and broadcast. The last known fix, if
     * any, is stored at once so the map can start there.
     */
    public static void startLocationUpdates() {
        LocationManager lm = (LocationManager) mInstance.getSystemService(Context.LOCATION_SERVICE);
        boolean fine = GenUtils.checkPermissionsGranted(mInstance,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        if (lm == null || (!fine && !GenUtils.checkPermissionsGranted(mInstance,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}))) {
            return;
        }
        try {
            lm.removeUpdates(mLocationListener);
            Location lastKnown = null;
            if (fine && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        Constants.UPDATE_INTERVAL, 0, mLocationListener);
                lastKnown = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        Constants.UPDATE_INTERVAL, 0, mLocationListener);
                if (lastKnown == null) {
                    lastKnown = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
            setCurLocation(lastKnown);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public static void stopLocationUpdates() {
        LocationManager lm = (LocationManager) mInstance.getSystemService(Context.LOCATION_SERVICE);
        try {
            if (lm != null) {
                lm.removeUpdates(mLocationListener);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public static double getLastLat() {
        return Double.longBitsToDouble(getmPrefs().getLong(PREF_LAST_LAT, Double.doubleToRawLongBits(0)));
    }

    public static double getLastLon() {
        return Double.longBitsToDouble(getmPrefs().getLong(PREF_LAST_LON, Double.doubleToRawLongBits(0)));
    }

    /**
     * Straight-line distance and the minutes it takes at an average city speed of 30 km/h, e.g.
     * "2.4 km, 5 mins" or "850 m, 2 mins". "" when either point is missing or unset (0,0).
     */
    public static String calculateETA(LatLng from, LatLng to, Context ctx) {
        if (from == null || to == null || (from.latitude == 0 && from.longitude == 0)
                || (to.latitude == 0 && to.longitude == 0))
            return "";
        float[] results = new float[3];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        float metres = results[0];
        int minutes = Math.max(1, (int) Math.ceil(metres / CITY_SPEED_METRES_PER_MINUTE));
        String distance = metres < 1000
                ? ctx.getString(R.string.eta_distance_m, Math.round(metres))
                : ctx.getString(R.string.eta_distance_km, metres / 1000f);
        return minutes == 1 ? ctx.getString(R.string.eta_text_one_min, distance)
                : ctx.getString(R.string.eta_text, distance, minutes);
    }

    /* ---------- device ---------- */

    /**
     * A new id on every call, kept across restarts.
     */
    public static synchronized int getNotificationId() {
        SharedPreferences prefs = getmPrefs();
        int id = prefs.getInt(PREF_NOTIFICATION_ID, 0) + 1;
        if (id == Integer.MAX_VALUE)
            id = 1;
        prefs.edit().putInt(PREF_NOTIFICATION_ID, id).apply();
        return id;
    }

    /**
     * The installed versionCode, 0 when it cannot be read.
     */
    public static int getAppVersion(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean isOnline(Context ctx) {
        if (ctx == null)
            return false;
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /* ---------- messages ---------- */

    public static void Toast(final Context ctx, final String msg) {
        if (ctx == null || msg == null)
            return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast(ctx, msg);
                }
            });
            return;
        }
        android.widget.Toast.makeText(ctx, msg, android.widget.Toast.LENGTH_LONG).show();
    }

    /**
     * An alert dialog with title, message and OK. Without an activity to show it in, a toast.
     */
    public static void Toast(final Context ctx, final String msg, final String title) {
        if (ctx == null || msg == null)
            return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast(ctx, msg, title);
                }
            });
            return;
        }
        if (!(ctx instanceof Activity)) {
            Toast(ctx, msg);
            return;
        }
        if (((Activity) ctx).isFinishing())
            return;
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(ctx.getString(R.string.btn_ok), null)
                .show();
    }

    /**
     * show 1: shows the one progress dialog with msg (please_wait_label when msg is null or
     * empty), reusing it when it is already up in the same activity; show 0: dismisses it.
     */
    public static void showProgressDialog(int show, Context ctx, String msg) {
        if (show == 1) {
            if (!(ctx instanceof Activity) || ((Activity) ctx).isFinishing())
                return;
            String text = msg == null || msg.isEmpty() ? ctx.getString(R.string.please_wait_label) : msg;
            Context shownIn = mProgressContext != null ? mProgressContext.get() : null;
            if (mProgressDialog != null && mProgressDialog.isShowing() && shownIn == ctx) {
                mProgressDialog.setMessage(text);
                return;
            }
            dismissProgressDialog();
            mProgressDialog = new ProgressDialog(ctx);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setMessage(text);
            mProgressContext = new WeakReference<Context>(ctx);
            try {
                mProgressDialog.show();
            } catch (Exception e) {
                // The activity's window is already gone.
                e.printStackTrace();
                mProgressDialog = null;
                mProgressContext = null;
            }
        } else {
            dismissProgressDialog();
        }
    }

    private static void dismissProgressDialog() {
        if (mProgressDialog != null) {
            try {
                if (mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
            } catch (Exception e) {
                // The window it was attached to is gone; nothing is left to dismiss.
            }
        }
        mProgressDialog = null;
        mProgressContext = null;
    }
}

/*
 * Shared helpers for an Android booking client: they toggle the soft keyboard, apply the app font
 * to buttons, fields and action bar titles, check booking dates, and make network calls with Ion.
 * getBookingData builds its URL from the logged-in user through getBookingDataURL, stores the
 * parsed BookingIData in App and broadcasts "BOOKING_MASTER_DATA". The instance getChosen* methods
 * then search the lists in App.getiData(), so that data must be loaded before they are called.
 * Their default ids come from the same default SharedPreferences keys that checkItemsSelected
 * tests. Push registration gets an id on a worker thread, saves it, then posts it to
 * RegisterDevice and marks App as updated on success.
 */
package com.dt.ejobman.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.dt.ejobman.App;
import com.dt.ejobman.R;
import com.dt.ejobman.models.BookingIData;
import com.dt.ejobman.models.CreditCard;
import com.dt.ejobman.models.NearbyPlace;
import com.dt.ejobman.models.OrderType;
import com.dt.ejobman.models.PaymentType;
import com.dt.ejobman.models.VehicleGroup;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Utils {
    /**
     * Log tag for GenUtils.Log and Log calls; it holds the fully qualified class name.
     */
    private static final String TAG = Utils.class.getName();
    /**
     * Context given to the constructor; the instance methods use it for preferences, Ion requests
     * and the online check.
     */
    Context ctx;

    /**
     * Request code handed to the Play services error dialog, so the activity's result callback can
     * tell that dialog's result apart.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public Utils(Context context) {
        ctx = context;
    }

    /**
     * toggleSoftInput toggles rather than only shows, so calling this while the keyboard is
     * already up can hide it; any exception is printed and not rethrown.
     */
    public static void showVirtualKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the window token of the decor view, so the keyboard closes whichever view in the
     * activity holds focus.
     */
    public static void hideVirtualKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every button gets the asset font named by R.string.app_font in bold style; an empty array
     * changes nothing.
     */
    public static void setFontforBtns(Button[] views, Context ctx) {
        for (Button v : views) {
            v.setTypeface(TypefaceCache.get(ctx.getAssets(),
                            ctx.getResources().getString(R.string.app_font)), Typeface.BOLD
            );
        }
    }

    public static void setFontforEditText(EditText[] views, Context ctx) {
        for (EditText v : views) {
            v.setTypeface(TypefaceCache.get(ctx.getAssets(),
                            ctx.getResources().getString(R.string.app_font)), Typeface.BOLD
            );
        }
    }

    /**
     * Loads R.anim.shake afresh on each call and plays it on the field, for example to point at a
     * bad entry.
     */
    public static void shakeEditText(EditText et, Context ctx) {
        Animation shake = AnimationUtils.loadAnimation(ctx, R.anim.shake);
        et.startAnimation(shake);
    }

    /**
     * Runs asynchronously: this returns at once, and the callback later either stores the data and
     * notifies listeners or shows a connection error.
     */
    public static void getBookingData(final Context ctx) {
        String url = Utils.getBookingDataURL(ctx);
        GenUtils.Log(TAG, url);
        Ion.with(ctx)
                .load(url)
                .as(new TypeToken<BookingIData>() {
                })
                .setCallback(new FutureCallback<BookingIData>() {
                    @Override
                    public void onCompleted(Exception e, BookingIData iData) {
                        if (ctx == null) return;
                        // Only a result with no exception replaces App's booking data; on failure
                        // the earlier data stays and the user sees the error_conn toast.
                        if (e == null && iData != null) {
                            App.setiData(iData);

                            // The broadcast lets registered receivers reload their screens from
                            // the freshly stored App.getiData().
                            ctx.sendBroadcast(new Intent("BOOKING_MASTER_DATA"));

                        } else {
                            App.Toast(ctx, ctx.getString(R.string.error_conn));
                        }
                    }
                });
    }

    /**
     * Sorts the list in place, nearest first; the comparator turns the sign of the distance
     * difference into -1, 0 or 1, so 120 m against 300 m gives -1 and puts the 120 m place first.
     */
    public static void sortPlaces(List<NearbyPlace> list, final LatLng curLatLng) {
        Collections.sort(list, new Comparator<NearbyPlace>() {
            public int compare(final NearbyPlace v1, final NearbyPlace v2) {
                return v1.getDistanceInMetre(curLatLng) - v2.getDistanceInMetre(curLatLng) < 0 ? -1
                        : v1.getDistanceInMetre(curLatLng) - v2.getDistanceInMetre(curLatLng) > 0 ? 1
                        : 0;
            }
        });
    }

    /**
     * True only when Build.MANUFACTURER is exactly "LGE" and the API level is 16.
     */
    private static boolean isManufacturerLGwithJB() {
        return (android.os.Build.MANUFACTURER.contentEquals("LGE") && android.os.Build.VERSION.SDK_INT == 16);
    }

    /**
     * Builds the title with the app font, dark red colour and bold spans over the whole string;
     * the support ActionBar is preferred, the framework one is the fallback, and if both are null
     * nothing is set.
     */
    public static void setSpannableTitle(Context ctx, ActionBar actionBar, android.app.ActionBar mActionBar, String title) {
        SpannableString spannable = new SpannableString(title);
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        spannable.setSpan(new TypefaceSpan(ctx, ctx.getString(R.string.app_font)), 0, spannable.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(android.R.color.holo_red_dark)), 0,
                title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(boldSpan, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // On LG devices at API 16 the plain title is set instead of the styled one, so those
        // devices show the text without font, colour or bold.
        if (isManufacturerLGwithJB()) {
            if (actionBar != null)
                actionBar.setTitle(title);
            else if (mActionBar != null)
                mActionBar.setTitle(title);
        } else {
            if (actionBar != null)
                actionBar.setTitle(spannable);
            else if (mActionBar != null)
                mActionBar.setTitle(spannable);
        }
    }

    /**
     * Shows a dialog that back and outside taps cannot dismiss; Settings opens the location
     * settings screen through startActivityForResult with request code 444, and Cancel just closes
     * the dialog.
     */
    public static void buildAlertMessageNoGps(final Activity ctx) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(ctx.getString(R.string.disabled_gps_dialog))
                .setCancelable(false)
                .setPositiveButton(ctx.getString(R.string.settings_btn),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                ctx.startActivityForResult(new Intent(
                                                Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                        444);
                            }
                        }
                )
                .setNegativeButton(ctx.getString(R.string.cancel_btn),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        }
                );
        builder.setCancelable(false);
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * An id of 0 means using the saved "vehicle_group_uno" preference, which is stored as a string
     * and converted by GConvert.ToInt; for example 0 with a saved "3" looks for VehicleGroupUno 3,
     * and when nothing matches a new empty VehicleGroup is returned, not null.
     */
    public VehicleGroup getChosenVehicleGroup(int uno) {
        int chosenUno = uno;
        if (uno == 0) {
            chosenUno = GConvert.ToInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("vehicle_group_uno", "0"));
        }
        VehicleGroup vGroup = new VehicleGroup();
        for (VehicleGroup vType : App.getiData().vGTypes) {
            if (vType.VehicleGroupUno == chosenUno) {
                vGroup = vType;
                break;
            }
        }

        return vGroup;
    }

    /**
     * Same lookup as for vehicle groups, over App's order types with the "ordertype_uno"
     * preference; no match gives a new empty OrderType.
     */
    public OrderType getChosenOrderType(int uno) {
        int chosenUno = uno;
        if (uno == 0) {
            chosenUno = GConvert.ToInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("ordertype_uno", "0"));
        }
        OrderType orderType = new OrderType();
        for (OrderType oType : App.getiData().orderTypes) {
            if (oType.OrderTypeUno == chosenUno) {
                orderType = oType;
                break;
            }
        }
        return orderType;
    }

    /**
     * Same lookup over App's payment types with the "payment_type_uno" preference; no match gives
     * a new empty PaymentType.
     */
    public PaymentType getChosenPayType(int uno) {
        int chosenUno = uno;
        if (uno == 0) {
            chosenUno = GConvert.ToInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("payment_type_uno", "0"));
        }
        PaymentType payType = new PaymentType();
        for (PaymentType oType : App.getiData().pTypes) {
            if (oType.PaymentTypeUno == chosenUno) {
                payType = oType;
                break;
            }
        }
        return payType;
    }

    public CreditCard getChosenCreditCard(int uno) {
        int chosenUno = uno;
        if (uno == 0) {
            // Unlike the other ids this preference is read with getInt, so it has to be saved as
            // an int; a string under this key would make getInt throw ClassCastException.
            chosenUno = PreferenceManager.getDefaultSharedPreferences(ctx).getInt("credit_card_uno", 0);
        }
        CreditCard cCard = new CreditCard();
        for (CreditCard oType : App.getiData().cards) {
            if (oType.PublicCreditCardUno == chosenUno) {
                cCard = oType;
                break;
            }
        }
        return cCard;
    }


    /**
     * Requires a logged-in user in App; for example user 12, customer 5, company 1 and language 2
     * give base_url + "GetBookingData/12?customerUno=5&companyUno=1&languageUno=2".
     */
    public static String getBookingDataURL(Context ctx) {
        String bookingDataURL = App.base_url + "GetBookingData/"
                + App.getmUser().PublicUserUno + "?customerUno="
                + App.getmUser().CustomerUno + "&companyUno="
                + App.getmUser().CompanyUno + "&languageUno="
                + ctx.getString(R.string.languageUno);
        return bookingDataURL;
    }

    /**
     * Returns a new instance on each call, because SimpleDateFormat is not thread-safe; it uses
     * the default locale and time zone.
     */
    public static SimpleDateFormat getSDF() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf;
    }


    /**
     * Returns true when the chosen time is not meaningfully before now, as the check below
     * explains; otherwise it shows the invalid_date_msg toast and returns false.
     */
    public static boolean isValidDate(Context ctx, Calendar choosenDate) {
        Calendar curDate = Calendar.getInstance();

        GenUtils.Log(TAG, "CurDate:" + curDate.getTime().toLocaleString() + "ChoosenDate:" + choosenDate.getTime().toLocaleString());

        // Positive when the chosen time lies ahead; for example 25 h 10 min ahead splits below
        // into 1 day, 1 hour and 10 minutes.
        long different = choosenDate.getTimeInMillis() - curDate.getTimeInMillis();
        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        // Java's remainder keeps the sign of the dividend, so a negative difference leaves every
        // later part zero or negative as well.
        long elapsedDays = different / daysInMilli;
        different = different % daysInMilli;

        long elapsedHours = different / hoursInMilli;
        different = different % hoursInMilli;

        long elapsedMinutes = different / minutesInMilli;

        GenUtils.Log(TAG, String.format("%d days, %d hours, %d minutes", elapsedDays, elapsedHours,
                elapsedMinutes));


        // Java division truncates toward zero, so a time in the past gives zero or negative
        // parts: 30 seconds ago gives 0 d 0 h 0 min and passes, while 2 hours or a day ago fails.
        if (elapsedDays >= 0 && elapsedHours >= 0 && elapsedMinutes >= 0)
            return true;
        else {
            App.Toast(ctx, ctx.getString(R.string.invalid_date_msg));
            return false;
        }
    }

    /**
     * Same split of the time difference as isValidDate, but it shows no message; callers use the
     * result to tell an immediate booking from a scheduled one.
     */
    public static boolean isNowBooking(Calendar choosenDate) {
        Calendar curDate = Calendar.getInstance();

        GenUtils.Log(TAG, "CurDate:" + curDate.getTime().toLocaleString() + "ChoosenDate:" + choosenDate.getTime().toLocaleString());

        long different = choosenDate.getTimeInMillis() - curDate.getTimeInMillis();
        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        long elapsedDays = different / daysInMilli;
        different = different % daysInMilli;

        long elapsedHours = different / hoursInMilli;
        different = different % hoursInMilli;

        long elapsedMinutes = different / minutesInMilli;

        GenUtils.Log(TAG, String.format("%d days, %d hours, %d minutes", elapsedDays, elapsedHours,
                elapsedMinutes));

        // For example, 59 minutes ahead gives 0 h and counts as "now", 90 minutes or a day ahead
        // does not, and any past time gives zero or less and counts as "now".
        if (elapsedDays < 1 && elapsedHours < 1)
            return true;
        else
            return false;
    }

    /**
     * Returns false when any of the three saved ids is missing or "0", checked in the order
     * vehicle group, order type, payment type; the credit card choice is not checked.
     */
    public static Boolean checkItemsSelected(SharedPreferences mprefs) {
        if (mprefs.getString("vehicle_group_uno", "0").contentEquals("0"))
            return false;
        else if (mprefs.getString("ordertype_uno", "0").contentEquals("0"))
            return false;
        else if (mprefs.getString("payment_type_uno", "0").contentEquals("0"))
            return false;
        else
            return true;
    }

    /**
     * Runs on an AsyncTask worker thread, since gcm.register blocks on the network; the
     * registration id is saved first and only sent to the backend when the device is online.
     */
    public void registerInBackground(final GoogleCloudMessaging gcm) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    // The backend flag is cleared before registering, so it stays false unless the
                    // later RegisterDevice call reports success.
                    App.setGCMUpdatedBackend(false);
                    String regid = gcm.register(App.SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;

                    Log.i(TAG, "Device registered");

                    // Persist the regID - no need to register again.
                    App.getmPrefs().edit().putString("registration_id", regid).commit();
                    // When offline the id is still saved locally, but the backend is not told and
                    // the flag stays false.
                    if (App.isOnline(ctx)) {
                        registerInBackend(regid, true);
                    }

                } catch (IOException ex) {
                    // An IOException only fills the returned message, and any other exception is
                    // silently dropped, so a failed registration leaves the flag false.
                    msg = "Error :" + ex.getMessage();
                } catch (Exception e) {
                }
                return msg;
            }
        }.execute((Void) null);
    }

    /**
     * Posts the registration id as form fields, with empty devUDID and gAccount and devOS set to
     * "Android"; the request runs asynchronously through Ion.
     */
    private void registerInBackend(final String regid, boolean status) {
        String url = App.base_url + "RegisterDevice";
        Ion.with(ctx).load(url)
                .setBodyParameter("devUDID", "")
                .setBodyParameter("devREGID", regid)
                .setBodyParameter("devOS", "Android")
                .setBodyParameter("gAccount", "").asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if ((e != null || result == null)) {
                            Log.e(TAG, "Failed Registering in backend");
                        } else {
                            // The flag becomes true only when the JSON reply has a "status" of
                            // exactly "Success"; any other reply leaves it false.
                            if (result.has("status")
                                    && result.get("status").getAsString().contentEquals("Success")) {
                                App.setGCMUpdatedBackend(true);
                            }

                            if (ctx != null) {
                            }
                        }
                    }
                });
    }

    /**
     * Returns true only when Play services report SUCCESS; on any other result a user-resolvable
     * error shows Google's fix-up dialog, and the rest are just logged.
     */
    public static boolean checkPlayServices(final Context context) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);

        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                // The cast needs the given context to be an Activity whenever the error is
                // user-resolvable, or it throws ClassCastException.
                apiAvailability.getErrorDialog((Activity) context, resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                GenUtils.Log(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

}

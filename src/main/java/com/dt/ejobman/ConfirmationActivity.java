/*
 * Holds one booking's selections read from the launching intent and exposes them as public fields:
 * order type, vehicle group, pickup and drop-off points, payment type and card. It also hosts
 * ConfirmationFragment in R.id.confirmContainer. onCreate reads the extras first, then sets the
 * payment type and attaches the fragment. While started, the screen is registered on EventBus:
 * alert messages become toasts, and tracking data moves the user to TrackingActivity.
 */
package com.dt.ejobman;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.dt.ejobman.fragments.ConfirmationFragment;
import com.dt.ejobman.models.CreditCard;
import com.dt.ejobman.models.MessageEvent;
import com.dt.ejobman.models.MessageType;
import com.dt.ejobman.models.OrderType;
import com.dt.ejobman.models.PaymentType;
import com.dt.ejobman.models.PublicFreeVehicleData;
import com.dt.ejobman.models.VehicleGroup;
import com.dt.ejobman.utils.Utils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ConfirmationActivity extends AppCompatActivity {

    public OrderType selOrderType;

    public VehicleGroup selVehicleGroup;

    public PaymentType selPaymentType;

    public int selPickUpZoneUno;
    public String selPickupLmk;
    /**
     * These stay null until getIntentValues sets them, and the drop-off point is only set when
     * drop-off is available.
     */
    public LatLng selPickUpLatLng = null;

    public int selDropOffZoneUno;
    public String selDropOffLmk;
    public LatLng selDropOffLatLng = null;

    public CreditCard selCreditCard;
    public ArrayList<PublicFreeVehicleData> publicFreeVehicleDatas;

    /**
     * Copied into App as well, through App.setDropOffAvailable.
     */
    public boolean isDropOffAvailable = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmation);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        // finish only schedules the close, so when reading the extras throws, the rest of onCreate
        // still runs.
        try {
            getIntentValues();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
        Utils mUtils = new Utils(this);
        // The payment type always starts from Utils.getChosenPayType(0), whatever the intent
        // carried.
        selPaymentType = mUtils.getChosenPayType(0);

        Utils.setSpannableTitle(this, getSupportActionBar(), null, getString(R.string.confirm_booking_title_label));

        changeFragment(new ConfirmationFragment(), false);
    }

    @Override
    public void onStart() {
        // Registering in onStart and unregistering in onStop limits event delivery to the time the
        // screen is started; these two calls must stay paired.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }


    @Subscribe
    public void onEvent(MessageEvent messageEvent) {
        // Events are told apart by comparing messageType with the MessageType values; any other
        // type is ignored.
        if (messageEvent.messageType == MessageType.AlertMessage.getValue()) {
            App.Toast(this, messageEvent.pushMessage.message.toString(), messageEvent.pushMessage.title.toString());
        } else if (messageEvent.messageType == MessageType.TrackingData.getValue()) {
            // The push data is stored and the app is marked as in an order before TrackingActivity
            // starts, and then this screen closes.
            App.setPushData(messageEvent.bookingPushData);
            App.setIsInOrder(true);
            Intent mIntent = new Intent(this, TrackingActivity.class);
            mIntent.putExtra("PUSHDATA", messageEvent.bookingPushData);
            startActivity(mIntent);
            finish();
        }
    }

    public void Book(View V) {

    }

    /**
     * The fragment's class name is its tag. Without a back-stack entry, the whole back stack is
     * popped first, so the new fragment becomes the root.
     */
    public void changeFragment(Fragment fragment, boolean shouldAddToBackStack) {

        String tag = fragment.getClass().getName();

        try {

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            if (shouldAddToBackStack) {

                ft.addToBackStack(tag);

            } else {
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            ft.replace(R.id.confirmContainer, fragment, tag).commit();
            // Runs the committed transaction at once instead of at a later time. Any exception is
            // printed and swallowed.
            getSupportFragmentManager().executePendingTransactions();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void getIntentValues() {

        if (getIntent().getExtras() != null) {

            Bundle mBundle = getIntent().getExtras();

            // Missing integer keys default to 0 here and below.
            selOrderType = new Utils(this).getChosenOrderType(mBundle.getInt("OrderTypeUno", 0));

            isDropOffAvailable = mBundle.getBoolean("isDropOffAvailable", false);
            App.setDropOffAvailable(isDropOffAvailable);
            publicFreeVehicleDatas = mBundle.getParcelableArrayList("freeVehicles");

            // The drop-off values are read only when the flag is set. App then gets the point as
            // "lat,lon", so 12.5 and 77.6 become "12.5,77.6".
            if (isDropOffAvailable) {
                selDropOffLatLng = new LatLng(mBundle.getDouble("DropLat", 0), mBundle.getDouble("DropLon", 0));
                selDropOffLmk = mBundle.getString("DropLmk", "");
                selDropOffZoneUno = mBundle.getInt("DropZoneUno", 0);
                App.setDropOffLatLon(selDropOffLatLng.latitude + "," + selDropOffLatLng.longitude);
            }

            // The pickup point is always read, and missing coordinates give 0,0.
            selPickUpLatLng = new LatLng(mBundle.getDouble("PickLat", 0), mBundle.getDouble("PickLon", 0));
            selPickupLmk = mBundle.getString("PickLmk", "");
            selPickUpZoneUno = mBundle.getInt("PickZoneUno", 0);

            selVehicleGroup = new Utils(this).getChosenVehicleGroup(mBundle.getInt("VehicleGroupUno", 0));

            // A card is preselected only when exactly one exists, and the loop just takes that
            // single element; otherwise selCreditCard stays null.
            if (App.getiData().cards.size() == 1) {
                for (CreditCard creditCard : App.getiData().cards) {
                    selCreditCard = creditCard;
                }
            }

        }
    }


}

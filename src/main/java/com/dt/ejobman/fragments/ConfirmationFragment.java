/*
 * Shows the booking held in the fields of ConfirmationActivity and turns it into an InsPublicOrder
 * request. Payment type, card and time are changed through dialog fragments that target this
 * fragment. Their replies come back to onActivityResult under request codes from Constants, and
 * the chosen models are written back into the activity's fields, so those fields stay the single
 * copy of the selections. pickupTime and isTimeChosen track the pickup moment: until the user
 * confirms a valid choice, book replaces it with the current time. book disables the button while
 * the request runs and enables it again on each failure path.
 */
package com.dt.ejobman.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.dt.ejobman.App;
import com.dt.ejobman.ConfirmationActivity;
import com.dt.ejobman.R;
import com.dt.ejobman.models.WSResult;
import com.dt.ejobman.utils.Constants;
import com.dt.ejobman.utils.GConvert;
import com.dt.ejobman.utils.GenUtils;
import com.dt.ejobman.utils.TransportManager;
import com.dt.ejobman.utils.TypeFacedTextView;
import com.dt.ejobman.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.Calendar;

/**
 * Shows the booking choices held by ConfirmationActivity, lets the user change the payment type,
 * card and pickup time, and posts the booking.
 */
public class ConfirmationFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = ConfirmationFragment.class.getName();

    /**
     * The root view is kept so showSelections can also reach the drop-off label, which has no
     * field of its own.
     */
    View view;
    TypeFacedTextView confirmPickup, confirmDropOff, confirmOrderType, confirmVehicleGroup,
            confirmPaymentType, confirmCard, confirmTime, confirmStatus;
    Button btnBook;
    /**
     * Set by a cast in onCreateView, so this fragment must be hosted by ConfirmationActivity.
     */
    ConfirmationActivity mActivity;
    /**
     * Created in onCreate; it turns the uno returned by a dialog back into the full payment type
     * or card model.
     */
    Utils mUtils;

    /**
     * Starts at the time the fragment is created and is displayed at once, even though no time has
     * been chosen yet.
     */
    Calendar pickupTime = Calendar.getInstance();
    /**
     * Becomes true only after a date or time passes validation in setPickupTime; while it is
     * false, book discards pickupTime.
     */
    boolean isTimeChosen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUtils = new Utils(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_confirmation, container, false);
        mActivity = (ConfirmationActivity) getActivity();

        confirmPickup = (TypeFacedTextView) view.findViewById(R.id.confirmPickup);
        confirmDropOff = (TypeFacedTextView) view.findViewById(R.id.confirmDropOff);
        confirmOrderType = (TypeFacedTextView) view.findViewById(R.id.confirmOrderType);
        confirmVehicleGroup = (TypeFacedTextView) view.findViewById(R.id.confirmVehicleGroup);
        confirmPaymentType = (TypeFacedTextView) view.findViewById(R.id.confirmPaymentType);
        confirmCard = (TypeFacedTextView) view.findViewById(R.id.confirmCard);
        confirmTime = (TypeFacedTextView) view.findViewById(R.id.confirmTime);
        confirmStatus = (TypeFacedTextView) view.findViewById(R.id.confirmStatus);
        btnBook = (Button) view.findViewById(R.id.btnBook);

        confirmPaymentType.setOnClickListener(this);
        confirmCard.setOnClickListener(this);
        confirmTime.setOnClickListener(this);
        btnBook.setOnClickListener(this);

        // Runs after every view is found and mActivity is set, because each show method reads
        // both.
        showSelections();
        return view;
    }

    private void showSelections() {
        confirmPickup.setText(mActivity.selPickupLmk);
        // The drop-off value and its label are hidden or shown together, so no label is left
        // without a value.
        int dropOffVisibility = mActivity.isDropOffAvailable ? View.VISIBLE : View.GONE;
        confirmDropOff.setVisibility(dropOffVisibility);
        view.findViewById(R.id.confirmDropOffLabel).setVisibility(dropOffVisibility);
        if (mActivity.isDropOffAvailable) {
            confirmDropOff.setText(mActivity.selDropOffLmk);
        }
        // A null order type or vehicle group leaves whatever text the layout gives those views.
        if (mActivity.selOrderType != null) {
            confirmOrderType.setText(mActivity.selOrderType.OrderTypeName);
        }
        if (mActivity.selVehicleGroup != null) {
            confirmVehicleGroup.setText(mActivity.selVehicleGroup.VehicleGroupName);
        }
        showPaymentType();
        showCard();
        showTime();
    }

    private void showPaymentType() {
        // A missing payment type and a missing name both show as blank text.
        String name = mActivity.selPaymentType != null && mActivity.selPaymentType.PaymentTypeName != null
                ? mActivity.selPaymentType.PaymentTypeName : "";
        confirmPaymentType.setText(name);
    }

    private void showCard() {
        String card = getString(R.string.no_card_label);
        if (mActivity.selCreditCard != null) {
            // The card number is shown only after it passes through maskValueByVisibility with '*'
            // and 4; with no card, the no_card_label string is shown.
            card = GenUtils.maskValueByVisibility(mActivity.selCreditCard.CreditCardNo, '*', 4);
        }
        confirmCard.setText(card);
    }

    private void showTime() {
        // The same formatter builds the PickupTime sent by book, so the screen and the request
        // show the same string.
        confirmTime.setText(Utils.getSDF().format(pickupTime.getTime()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirmPaymentType:
                // The current uno, or 0 when none is set, is passed so the dialog's adapter can
                // receive the current choice.
                PaymentTypeDialogFragment paymentTypeDialogFragment = PaymentTypeDialogFragment
                        .getInstance(mActivity.selPaymentType != null ? mActivity.selPaymentType.PaymentTypeUno : 0);
                // PaymentTypeDialogFragment answers by calling onActivityResult on its target
                // fragment directly, so this target must be set before show.
                paymentTypeDialogFragment.setTargetFragment(this, Constants.REQUEST_CODE_PAYMENT_TYPE);
                paymentTypeDialogFragment.show(getActivity().getSupportFragmentManager(), "");
                break;
            case R.id.confirmCard:
                CreditCardDialogFragment creditCardDialogFragment = CreditCardDialogFragment
                        .getInstance(mActivity.selCreditCard != null ? mActivity.selCreditCard.PublicCreditCardUno : 0);
                creditCardDialogFragment.setTargetFragment(this, Constants.REQUEST_CODE_CREDIT_CARD);
                creditCardDialogFragment.show(getActivity().getSupportFragmentManager(), "");
                break;
            case R.id.confirmTime:
                // The reply is a DateTimeType extra, which onActivityResult uses to choose between
                // the date and time pickers.
                TimeChooserDialogFragment timeChooserDialogFragment = TimeChooserDialogFragment.getInstance(0);
                timeChooserDialogFragment.setTargetFragment(this, Constants.REQUEST_CODE_DATE_TIME_TYPE);
                timeChooserDialogFragment.show(getActivity().getSupportFragmentManager(), "");
                break;
            case R.id.btnBook:
                book();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled dialog or a reply without data leaves every selection as it was.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == Constants.REQUEST_CODE_PAYMENT_TYPE) {
            // The uno is resolved to a model through mUtils and stored on the activity, where book
            // later reads it.
            mActivity.selPaymentType = mUtils.getChosenPayType(data.getIntExtra("PaymentTypeUno", 0));
            showPaymentType();
        } else if (requestCode == Constants.REQUEST_CODE_CREDIT_CARD) {
            mActivity.selCreditCard = mUtils.getChosenCreditCard(data.getIntExtra("PublicCreditCardUno", 0));
            showCard();
        } else if (requestCode == Constants.REQUEST_CODE_DATE_TIME_TYPE) {
            // -1 opens the date picker and -2 opens the time picker; any other value is ignored
            // here.
            int dateTimeType = data.getIntExtra("DateTimeType", 0);
            if (dateTimeType == -1) {
                showDatePicker();
            } else if (dateTimeType == -2) {
                showTimePicker();
            }
        }
    }

    private void showDatePicker() {
        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // The edit is made on a clone, so a refused date leaves pickupTime as it was.
                // set(year, month, day) keeps the hour and minute, and both the picker and
                // Calendar count months from zero.
                Calendar chosen = (Calendar) pickupTime.clone();
                chosen.set(year, month, day);
                setPickupTime(chosen);
            }
        }, pickupTime.get(Calendar.YEAR), pickupTime.get(Calendar.MONTH),
                pickupTime.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void showTimePicker() {
        new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                // Choosing 14:30 gives 14:30:00 on the same date. The seconds are zeroed, but the
                // milliseconds from the clone are kept.
                Calendar chosen = (Calendar) pickupTime.clone();
                chosen.set(Calendar.HOUR_OF_DAY, hour);
                chosen.set(Calendar.MINUTE, minute);
                chosen.set(Calendar.SECOND, 0);
                setPickupTime(chosen);
            }
        }, pickupTime.get(Calendar.HOUR_OF_DAY), pickupTime.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(getActivity())).show();
    }

    /**
     * A past time is refused (isValidDate toasts why) and the previous time is kept.
     */
    private void setPickupTime(Calendar chosen) {
        // Only a time that isValidDate accepts replaces pickupTime and marks it as chosen.
        if (Utils.isValidDate(getActivity(), chosen)) {
            pickupTime = chosen;
            isTimeChosen = true;
            showTime();
        }
    }

    private void book() {
        // The offline check comes before any state changes, so an offline tap leaves the screen as
        // it was.
        if (!App.isOnline(getActivity())) {
            TransportManager.onError(getActivity());
            return;
        }
        // Until the user picks a time the booking is for now, at the moment of booking.
        if (!isTimeChosen) {
            pickupTime = Calendar.getInstance();
            showTime();
        }
        // This is computed after the reset above, so a booking with no chosen time is judged from
        // the current moment.
        final boolean isNowBooking = Utils.isNowBooking(pickupTime);

        // A missing selection is sent as 0, or as an empty string for text, rather than being left
        // out of the request.
        JsonObject pOrder = new JsonObject();
        pOrder.addProperty("CompanyUno", App.getmUser().CompanyUno);
        pOrder.addProperty("CustomerUno", App.getmUser().CustomerUno);
        pOrder.addProperty("PublicUserUno", App.getmUser().PublicUserUno);
        pOrder.addProperty("OrderTypeUno", mActivity.selOrderType != null ? mActivity.selOrderType.OrderTypeUno : 0);
        pOrder.addProperty("VehicleGroupUno", mActivity.selVehicleGroup != null ? mActivity.selVehicleGroup.VehicleGroupUno : 0);
        pOrder.addProperty("PaymentTypeUno", mActivity.selPaymentType != null ? mActivity.selPaymentType.PaymentTypeUno : 0);
        pOrder.addProperty("PublicCreditCardUno", mActivity.selCreditCard != null ? mActivity.selCreditCard.PublicCreditCardUno : 0);
        pOrder.addProperty("PickupZoneUno", mActivity.selPickUpZoneUno);
        pOrder.addProperty("PickupLandmark", mActivity.selPickupLmk != null ? mActivity.selPickupLmk : "");
        pOrder.addProperty("PickupLat", mActivity.selPickUpLatLng != null ? mActivity.selPickUpLatLng.latitude : 0);
        pOrder.addProperty("PickupLon", mActivity.selPickUpLatLng != null ? mActivity.selPickUpLatLng.longitude : 0);
        // Drop-off data is sent only when drop-off is available and has coordinates; otherwise the
        // zone, latitude and longitude are sent as 0 and the landmark as an empty string.
        boolean hasDropOff = mActivity.isDropOffAvailable && mActivity.selDropOffLatLng != null;
        pOrder.addProperty("DropOffZoneUno", hasDropOff ? mActivity.selDropOffZoneUno : 0);
        pOrder.addProperty("DropOffLandmark", hasDropOff && mActivity.selDropOffLmk != null ? mActivity.selDropOffLmk : "");
        pOrder.addProperty("DropOffLat", hasDropOff ? mActivity.selDropOffLatLng.latitude : 0);
        pOrder.addProperty("DropOffLon", hasDropOff ? mActivity.selDropOffLatLng.longitude : 0);
        pOrder.addProperty("PickupTime", Utils.getSDF().format(pickupTime.getTime()));
        pOrder.addProperty("IsNowBooking", isNowBooking);
        // The language resource is a string, so GConvert.ToInt turns it into the number the
        // request carries.
        pOrder.addProperty("LanguageUno", GConvert.ToInt(getString(R.string.languageUno)));

        JsonObject body = new JsonObject();
        // The order goes inside a "pOrder" member, not at the top level of the body.
        body.add("pOrder", pOrder);

        String url = App.base_url + "InsPublicOrder";
        GenUtils.Log(TAG, url + " " + body.toString());

        // Disabling the button stops a second tap from posting the same order twice while the
        // request runs.
        btnBook.setEnabled(false);
        App.showProgressDialog(1, getActivity(), null);
        Ion.with(this).load(url).setJsonObjectBody(body).asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // A detached fragment has no activity, so the response is dropped before
                        // any use of getActivity.
                        if (getActivity() == null) {
                            return;
                        }
                        App.showProgressDialog(0, getActivity(), null);
                        WSResult wsResult = null;
                        // Only a response that contains InsPublicOrderResult is parsed; any other
                        // shape goes to the generic error path.
                        if (e == null && result != null && result.has("InsPublicOrderResult")) {
                            wsResult = new Gson().fromJson(result.get("InsPublicOrderResult"), WSResult.class);
                        }
                        if (wsResult == null) {
                            btnBook.setEnabled(true);
                            TransportManager.onError(getActivity());
                        } else if (wsResult.BoolResult) {
                            // A now-booking keeps the screen open, shows the waiting message and
                            // leaves the button disabled; a later booking shows a toast and closes
                            // the screen.
                            if (isNowBooking) {
                                // The booking stands: the home screen clears its selections
                                // when this screen closes, whether by Back or by tracking.
                                getActivity().setResult(Activity.RESULT_OK);
                                confirmStatus.setText(getString(R.string.waiting_for_driver_msg));
                                confirmStatus.setVisibility(View.VISIBLE);
                            } else {
                                App.Toast(getActivity(), getString(R.string.booking_confirmed_msg));
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            }
                        } else {
                            // The button is enabled again so the user can retry; the service's own
                            // message is shown when it sends one.
                            btnBook.setEnabled(true);
                            App.Toast(getActivity(), wsResult.StringResult != null
                                    ? wsResult.StringResult : getString(R.string.error_conn));
                        }
                    }
                });
    }
}

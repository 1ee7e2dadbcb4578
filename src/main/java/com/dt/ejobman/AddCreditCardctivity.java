/*
 * Collects card details in a form, typed in or filled from a card.io scan, checks them on the
 * device, posts them to the server's InsPublicCreditCard endpoint, then reloads booking data and
 * closes. onAddCC runs the field validators in isValidated, then the length, Validator and expiry
 * checks, then sends a JSON body. After the server accepts the card, getBookingData stores fresh
 * BookingIData in App before finishing. onUpdateButton drives the button's progress state through
 * the request: 1 while busy, 100 when done, 3 to reset. onScanPress starts the scanner and
 * onActivityResult copies the scanned number and expiry into the fields.
 */
package com.dt.ejobman;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import com.andreabaccega.widget.FormEditText;
import com.dd.processbutton.iml.ActionProcessButton;
import com.dt.ejobman.models.BookingIData;
import com.dt.ejobman.utils.GConvert;
import com.dt.ejobman.utils.TransportManager;
import com.dt.ejobman.utils.TypefaceCache;
import com.dt.ejobman.utils.Utils;
import com.dt.ejobman.utils.Validator;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;


public class AddCreditCardctivity extends ActionBarActivity {


    /**
     * Static, so it holds the value set by the most recent onCreate for every instance of this
     * screen.
     */
    public static String MY_CARDIO_APP_TOKEN = "";

    /**
     * Passed to startActivityForResult and matched in onActivityResult to recognise the scanner's
     * reply.
     */
    private static final int MY_SCAN_REQUEST_CODE = 227;

    FormEditText creditNo, NameOnCard,
            expMonth, expYear, cvv,zipCode;
    ActionProcessButton addButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addcreditcard);
        MY_CARDIO_APP_TOKEN = getString(R.string.cardio_token);

        Utils.setSpannableTitle(this, getSupportActionBar(), null, getString(R.string.add_credit_card_label));

        creditNo = (FormEditText) findViewById(R.id.cardNo);
        NameOnCard = (FormEditText) findViewById(R.id.nameOnCard);
        expMonth = (FormEditText) findViewById(R.id.expMonth);
        expYear = (FormEditText) findViewById(R.id.expyear);
        cvv = (FormEditText) findViewById(R.id.cvv);
        zipCode = (FormEditText) findViewById(R.id.zipcode);

        // The caps are 16 characters for the card number, 2 each for the expiry month and year, 3
        // for the CVV and 6 for the zip code.
        creditNo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        expMonth.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        expYear.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        cvv.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        zipCode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});

        // setFilters replaces the filter array, so the name field only uppercases its input and
        // has no length cap.
        NameOnCard.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        addButton = (ActionProcessButton) findViewById(R.id.btnAddCC);

        addButton.setTypeface(TypefaceCache.get(getAssets(), getString(R.string.app_font)), Typeface.BOLD);


        setFont(new EditText[]{creditNo, NameOnCard, expYear, expMonth, cvv,zipCode});

    }

    public void onAddCC(View v) {

        // Each field's own validators must pass before any text is read; otherwise those fields
        // show their errors and nothing else happens.
        if (isValidated()) {
            final String cardNo = creditNo.getText().toString().trim();
            final String name = NameOnCard.getText().toString().trim();
            final String eYear = expYear.getText().toString().trim();
            final String eMonth = expMonth.getText().toString().trim();
            final String mCvv = cvv.getText().toString().trim();
            final String zip = zipCode.getText().toString().trim();

            Utils.hideVirtualKeyboard(this);

            // The checks run in order, and the first failure shows a toast and stops: under 12
            // digits, then a failed Validator.validate, then a CVV field shorter than 3
            // characters.
            if (cardNo.length() < 12) {
                App.Toast(this,getString(R.string.invalid_card_msg));
            } else {

                if (!Validator.validate(cardNo)) {
                    App.Toast(this,getString(R.string.invalid_card_msg));
                } else {
                    if (cvv.length() < 3) {
                        App.Toast(this,getString(R.string.invalid_cvv_toast));
                    } else {

                        // A card.io CreditCard is built only to reuse isExpiryValid. The two-digit
                        // year gets a "20" prefix, so "27" becomes 2027.
                        CreditCard creditCard = new CreditCard();
                        creditCard.cardNumber = cardNo;
                        creditCard.expiryMonth = GConvert.ToInt(eMonth);
                        creditCard.expiryYear = GConvert.ToInt("20" +  eYear);
                        if (creditCard.isExpiryValid()) {
                            // The request is only built and sent when App.isOnline reports a
                            // connection.
                            if (App.isOnline(this)) {

                                JsonObject jobj = new JsonObject();

                                jobj.addProperty("PublicCreditCardUno", 0);
                                jobj.addProperty("CreditCardNo", cardNo);
                                jobj.addProperty("NameOnCard", name);
                                jobj.addProperty("PublicUserUno", App.getmUser().PublicUserUno);
                                // The expiry month and year go as the strings typed, while the zip
                                // code and CVV are converted with GConvert.ToInt.
                                jobj.addProperty("ExpiryMonth", eMonth);
                                jobj.addProperty("ExpiryYear", eYear);
                                jobj.addProperty("ZipCode", GConvert.ToInt(zip));
                                jobj.addProperty("CVV", GConvert.ToInt(mCvv));

                                JsonObject mjobj = new JsonObject();
                                // The body nests the card object under a "creditCard" key.
                                mjobj.add("creditCard", jobj);

                                // State 1 sets the progress to 50 and disables the button, so a
                                // second tap cannot send the card again while this request is
                                // pending.
                                onUpdateButton(addButton, 1);
                                Ion.with(AddCreditCardctivity.this).load(App.base_url + "InsPublicCreditCard")
                                        .setJsonObjectBody(mjobj)
                                        .asJsonObject()
                                        .setCallback(new FutureCallback<JsonObject>() {
                                            @Override
                                            public void onCompleted(Exception e, JsonObject result) {
                                                Utils.hideVirtualKeyboard(AddCreditCardctivity.this);
                                                if (e == null && result != null) {
                                                    // The reply is read from InsPublicCreditCardResult.
                                                    // If BoolResult is false, the server's StringResult
                                                    // text is shown and the button is reset with state
                                                    // 3.
                                                    JsonObject jobj = result.get("InsPublicCreditCardResult").getAsJsonObject();
                                                    boolean isDone = jobj.get("BoolResult").getAsBoolean();
                                                    if (!isDone) {

                                                        App.Toast(AddCreditCardctivity.this,
                                                                jobj.get("StringResult").getAsString());
                                                        onUpdateButton(addButton, 3);
                                                        Utils.hideVirtualKeyboard(AddCreditCardctivity.this);
                                                    } else {
                                                        // On success the button stays busy; getBookingData
                                                        // then moves it to state 100 or 3.
                                                        getBookingData();
                                                    }
                                                } else {
                                                    // A transport error or an empty reply shows the
                                                    // shared connection error and re-enables the button.
                                                    TransportManager.onError(AddCreditCardctivity.this);
                                                    onUpdateButton(addButton, 3);
                                                }
                                            }
                                        });
                            }
                        } else {
                            App.Toast(this,getString(R.string.invalid_expiry_msg));
                        }
                    }
                }
            }

        }
    }

    /**
     * Lists the card number, name, expiry year, expiry month and CVV fields.
     */
    public boolean isValidated() {
        FormEditText[] allFields = new FormEditText[]{creditNo, NameOnCard, expYear, expMonth, cvv};
        boolean allValid = true;
        // testValidity sits before && so it runs on every field even after one has failed, and
        // each invalid field shows its own error at once.
        for (FormEditText field : allFields) allValid = field.testValidity() && allValid;

        return allValid;
    }


    /**
     * Reloads booking data so App holds the card list with the new card. The screen closes only
     * when this succeeds; a failure shows the connection error and gives the button back.
     */
    private void getBookingData() {
        String url = Utils.getBookingDataURL(this);
        Ion.with(this)
                .load(url)
                .as(TypeToken.get(BookingIData.class))
                .setCallback(new FutureCallback<BookingIData>() {
                    @Override
                    public void onCompleted(Exception e, BookingIData iData) {
                        if (e == null && iData != null) {
                            // The new data goes into App first, and then the entered fields are
                            // cleared.
                            App.setiData(iData);
                            expMonth.setText("");
                            expYear.setText("");
                            NameOnCard.setText("");
                            creditNo.setText("");
                            onUpdateButton(addButton, 100);
                            App.Toast(AddCreditCardctivity.this,getString(R.string.added_credit_card_msg));
                            // The Handler is bound to the main thread, so finish runs there 500 ms
                            // after the success toast.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 500);
                        } else {
                            TransportManager.onError(AddCreditCardctivity.this);
                            onUpdateButton(addButton, 3);
                        }
                    }
                });
    }

    /**
     * Looks up the app font through TypefaceCache once per field.
     */
    public void setFont(EditText[] ets) {

        for (EditText et : ets) {
            et.setTypeface(TypefaceCache.get(getAssets(), getString(R.string.app_font)));
        }

    }


    /**
     * The scanner asks for the expiry date but neither CVV nor postal code, so those two fields
     * must still be typed.
     */
    public void onScanPress(View v) {
        Intent scanIntent = new Intent(this, CardIOActivity.class);

        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);

        // MY_SCAN_REQUEST_CODE is arbitrary and is only used within this activity.
        startActivityForResult(scanIntent, MY_SCAN_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are ignored. A cancelled scan returns no EXTRA_SCAN_RESULT and
        // leaves the fields unchanged.
        if (requestCode == MY_SCAN_REQUEST_CODE) {
            if (data != null
                    && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

                // Never log a raw card number. Avoid displaying it, but if necessary use getFormattedCardNumber()

                NameOnCard.setText("");

                // The scanned number is passed to setText, so the 16-character filter set in
                // onCreate applies to it.
                creditNo.setText(scanResult.cardNumber);

                // The expiry is only filled in when the scan reports a valid one. The year is cut
                // to its last two digits, so 2027 becomes "27", which matches the two-digit field
                // and the "20" that onAddCC adds back. The month is written without padding, so 3
                // becomes "3".
                if (scanResult.isExpiryValid()) {
                    expMonth.setText(scanResult.expiryMonth + "");
                    String expyear = scanResult.expiryYear + "";
                    if (expyear.length() > 2) {
                        expyear = expyear.substring(expyear.length() - 2);
                    }

                    expYear.setText(expyear);
                }

            }

        }
    }

    /**
     * State 1 means busy and disabled. State 100 shows completion and then, 3000 ms later, resets
     * through state 3 and re-enables the button. State 3 clears the progress and restores the
     * label. Any other value does nothing.
     */
    private void onUpdateButton(final ActionProcessButton btn, int i) {
        if (i == 1) {
            btn.setProgress(50);
            btn.setEnabled(false);
        } else if (i == 100) {
            btn.setProgress(100);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onUpdateButton(btn, 3);
                    btn.setEnabled(true);
                }
            }, 3000);

        } else if (i == 3) {
            btn.setEnabled(true);
            btn.setProgress(0);
            btn.setText(getString(R.string.add_credit_card_label));
        }
    }

}

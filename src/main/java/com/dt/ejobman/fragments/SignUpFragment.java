/*
 * Collects a new user's details, checks them on the device and against the server, and posts them
 * to register the user. On success it hands the server's reply to the hosting LoginActivity and
 * switches to UserVerificationFragment. The country field is filled only through
 * CountryDialogFragment, whose choice comes back through onActivityResult; every other activity
 * result goes to the Facebook UiLifecycleHelper. A Facebook login, routed through statusCallback
 * to onSessionStateChange, pre-fills the name and email fields. onCreate must run before the other
 * lifecycle callbacks, because it creates uiHelper, which they all use.
 */
package com.dt.ejobman.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.andreabaccega.formedittextvalidator.Validator;
import com.andreabaccega.widget.FormEditText;
import com.dt.ejobman.App;
import com.dt.ejobman.LoginActivity;
import com.dt.ejobman.R;
import com.dt.ejobman.models.RegisterStatusCode;
import com.dt.ejobman.utils.Constants;
import com.dt.ejobman.utils.GConvert;
import com.dt.ejobman.utils.Utils;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.facebook.widget.ProfilePictureView;
import com.google.gson.JsonObject;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.Arrays;

public class SignUpFragment extends Fragment implements TextView.OnEditorActionListener {

    View view;
    Button signup;
    FormEditText emailEt,fullNameEt,passwordEt,cPasswordEt,phoneEt;

    public static final String TAG = SignUpFragment.class.getName();

    LoginButton authButton;

    private UiLifecycleHelper uiHelper;

    EditText countryEt;
    PhoneNumberUtil phoneUtil;

    String mobNo = "";

    /**
     * Validator attached to the confirm-password field. It passes only when both password fields
     * hold equal text, so two empty fields also pass. Its message comes from getString, so it can
     * only be built while the fragment is attached.
     */
    public class ConfirmPwdValidator extends Validator {
        public ConfirmPwdValidator() {
            super(getString(R.string.cpwd_not_valid_msg));
        }

        @Override
        public boolean isValid(EditText et) {
            return TextUtils.equals(passwordEt.getText(), cPasswordEt.getText());
        }
    }

    /**
     * Receives every Facebook session change, from both the login button and onFBLogin, and
     * forwards it to onSessionStateChange.
     */
    private Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state,
                         Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_signup, container, false);

        countryEt = (EditText)view.findViewById(R.id.cnList);
        Utils.setFontforEditText(new EditText[]{countryEt},getActivity());
        // Tapping the country field opens the picker. The result returns through onActivityResult,
        // which writes text such as "(US) +1" that onSignUp later parses.
        countryEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryDialogFragment();
            }
        });

        signup = (Button)view.findViewById(R.id.signup);
        phoneUtil = PhoneNumberUtil.getInstance();
        emailEt = (FormEditText)view.findViewById(R.id.email);
        emailEt.setOnEditorActionListener(this);
        // When focus leaves the email field, the server is asked at once whether the address is
        // already registered, without waiting for the sign-up button.
        emailEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    validateUserExists();
                }
            }
        });
        fullNameEt = (FormEditText)view.findViewById(R.id.fullname);
        passwordEt = (FormEditText)view.findViewById(R.id.password);
        cPasswordEt = (FormEditText)view.findViewById(R.id.cpassword);
        phoneEt = (FormEditText)view.findViewById(R.id.phoneno);
        cPasswordEt.addValidator(new ConfirmPwdValidator());
        cPasswordEt.setOnEditorActionListener(this);
        fullNameEt.setOnEditorActionListener(this);
        passwordEt.setOnEditorActionListener(this);
        phoneEt.setOnEditorActionListener(this);
        // Any change to the country text, including the setText from onActivityResult, moves focus
        // to the phone field.
        countryEt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    phoneEt.requestFocus();
                }
            });
            phoneEt.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            Utils.setFontforBtns(new Button[]{signup},getActivity());

        Utils.setFontforEditText(new EditText[]{emailEt,fullNameEt,passwordEt,cPasswordEt,phoneEt},getActivity());

        authButton = (LoginButton) view.findViewById(R.id.authButton);
        authButton.setFragment(this);
        // These are the same read permissions that onFBLogin requests, so both login paths ask for
        // the same profile data.
        authButton.setReadPermissions(Arrays.asList("public_profile", "user_location","email","user_about_me"));
        // Clicks go to onFBLogin, which opens the session itself with statusCallback.
        authButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onFBLogin();
            }
        });

        signup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onSignUp();
            }
        });

        return view;
    }

    /**
     * Making this fragment the target lets the dialog deliver its choice to onActivityResult under
     * REQUEST_CODE_COUNTRY.
     */
    private void showCountryDialogFragment(){
        CountryDialogFragment countryDialogFragment = CountryDialogFragment.getInstance();
        countryDialogFragment.setTargetFragment(this,Constants.REQUEST_CODE_COUNTRY);
        countryDialogFragment.show(getActivity().getSupportFragmentManager(),"");
    }

    /**
     * Returning false leaves the default keyboard action handling in place for every field
     * registered with this listener.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return false;
    }


    /**
     * Runs only when the device is online and the trimmed email is non-empty. It sends the email
     * with PublicUserUno 0 to PublicUserAlreadyExist. If BoolResult comes back true, it shows a
     * toast and sets an error on the email field. The reply arrives asynchronously, so it never
     * changes the value that isValidated returns.
     */
    public void validateUserExists(){
        if(App.isOnline(getActivity()) && !emailEt.getText().toString().trim().contentEquals("")){
            JsonObject jobj= new JsonObject();
            jobj.addProperty("PublicUserUno", 0);
            jobj.addProperty("userName", emailEt.getText().toString().trim());

            Ion.with(getActivity())
                    .load(App.base_url + "PublicUserAlreadyExist")
                    .setJsonObjectBody(jobj).asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // A null activity means the fragment was detached before the reply
                            // arrived, so the reply is ignored.
                            if (e == null && result != null && getActivity() != null) {
                               boolean userExists = result.get("PublicUserAlreadyExistResult").getAsJsonObject().get("BoolResult").getAsBoolean();
                                if(userExists){
                                    App.Toast(getActivity(), getString(R.string.user_already_exists_msg));
                                    emailEt.setError(getString(R.string.user_already_exists_msg));
                                }
                            }
                        }
                    });
        }
    }

    public void onSignUp(){
        String code = countryEt.getText().toString();
        // Takes the text between the first "(" and the first ")", so "(US) +1" gives "US", which
        // serves as the default region for parsing. If the field has no parentheses, indexOf
        // returns -1 for ")" and substring throws.
        String countryCode = code.substring(code.indexOf("(")+1,code.indexOf(")"));
        Phonenumber.PhoneNumber phoneNumber = null;
        // A parse failure leaves phoneNumber null. That is reported as an invalid number only
        // after the other fields pass validation.
        try {
            phoneNumber = phoneUtil.parse(phoneEt.getText().toString(), countryCode);
        } catch (NumberParseException e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
        }

        // Besides checking the fields, isValidated fires another asynchronous email existence
        // check.
        if(isValidated()){
            if(phoneNumber == null) {
                App.Toast(getActivity(), getString(R.string.not_valid_mob_no_msg));
            }else if(!phoneUtil.isValidNumber(phoneNumber)) {
                App.Toast(getActivity(), getString(R.string.not_valid_mob_no_msg));
            }else{
                JsonObject jobj = new JsonObject();
                // Only spaces are removed from the international format, so any other separators
                // the format contains stay in the stored number.
                mobNo = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                mobNo = mobNo.replace(" ","");
                jobj.addProperty("UserName", emailEt.getText().toString());
                jobj.addProperty("CompanyUno", GConvert.ToInt(getString(R.string.company_uno_signup)));
                jobj.addProperty("PublicUserUno", 0);
                jobj.addProperty("UserPassword", passwordEt.getText().toString());
                jobj.addProperty("UserFullName", fullNameEt.getText().toString());
                jobj.addProperty("MobileNo", mobNo);

                // The server expects the user object nested under the key "pUser".
                JsonObject mJobj = new JsonObject();
                mJobj.add("pUser", jobj);

                // The dialog started here is paired with the call using 0 in the callback.
                App.showProgressDialog(1, getActivity(), null);
                Ion.with(getActivity())
                        .load(App.base_url + "InsPublicUser")
                        .setJsonObjectBody(mJobj).asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject mresult) {
                                // If the fragment is detached when the reply arrives, nothing
                                // runs, including the progress call with 0.
                                if(getActivity() != null){
                                    App.showProgressDialog(0, getActivity(), null);
                                    if (mresult != null && e == null) {
                                        JsonObject result = mresult.get("InsPublicUserResult").getAsJsonObject();
                                        // The status checks are separate ifs and BoolResult is
                                        // read independently, so each matching status code shows
                                        // its own toast.
                                        if (result.get("OperationStatus").getAsInt() == RegisterStatusCode.MobileNoExist.getValue()) {
                                            App.Toast(getActivity(), getString(R.string.mobile_already_exists_msg));
                                        }

                                        if (result.get("OperationStatus").getAsInt() == RegisterStatusCode.UserNameExist.getValue()) {
                                            App.Toast(getActivity(), getString(R.string.username_already_exists_msg));
                                        }

                                        if (result.get("OperationStatus").getAsInt() == RegisterStatusCode.RegistrationFailed.getValue()) {
                                            App.Toast(getActivity(), getString(R.string.user_reg_failed_msg));
                                        }

                                        // UserVerificationFragment copies the id, code and
                                        // formatted number from LoginActivity in its onCreate.
                                        // They must therefore be stored before changeFragments
                                        // creates it.
                                        if (result.get("BoolResult").getAsBoolean()) {
                                            ((LoginActivity) getActivity()).PublicUserUno = result.get("IntResult").getAsInt();
                                            ((LoginActivity) getActivity()).VerificationCode = result.get("StringResult").getAsString();
                                            ((LoginActivity) getActivity()).mobileNo = mobNo;
                                            App.Toast(getActivity(), getString(R.string.user_reg_sucess_msg));
                                            ((LoginActivity) getActivity()).changeFragments(new UserVerificationFragment(), false);
                                        }
                                    } else {
                                        App.Toast(getActivity(), getString(R.string.error_conn));
                                    }
                                }
                            }
                        });
            }
        }
    }

    /**
     * Every field is tested so each shows its own error, and the result is then overridden to
     * false for short passwords. The existence check called here cannot affect the return value,
     * because its reply comes later.
     */
    public boolean isValidated(){
        boolean valid = false;
        FormEditText[] allFields = {emailEt,fullNameEt,phoneEt,passwordEt,cPasswordEt};
        boolean allValid = true;
        for (FormEditText field: allFields) {
            // Calling testValidity before the && means it runs for every field, even after an
            // earlier one has failed.
            allValid = field.testValidity() && allValid;
        }
        if(allValid){
            valid = true;
        }else{
            valid = false;
        }
        validateUserExists();

        // The six-character minimum is checked after the form validators. For example, "abc12"
        // fails here even if every validator passed.
        if(passwordEt.getText().toString().length() < 6){
            passwordEt.setError(getString(R.string.minimum_char_req_msg));
            valid = false;
        }
        return valid;
    }

    /**
     * onResume, onPause and onDestroy forward to uiHelper so the Facebook session follows this
     * fragment's lifecycle. uiHelper is created in onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();
        uiHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built with statusCallback, so session changes reported through the helper also reach
        // onSessionStateChange.
        uiHelper = new UiLifecycleHelper(getActivity(), statusCallback);
        uiHelper.onCreate(savedInstanceState);
    }

    /**
     * If an active session exists that is neither opened nor closed, it is opened for reading with
     * the listed permissions. Otherwise a new active session is opened with the login UI allowed.
     */
    private void onFBLogin(){
        Session session = Session.getActiveSession();
        if (session != null && !session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(this)
                    .setPermissions(Arrays.asList("public_profile", "user_location", "email", "user_about_me"))
                    .setCallback(statusCallback));
        } else {
            Session.openActiveSession(getActivity(), this, true, statusCallback);
        }
    }

    /**
     * On an open session it requests the "me" profile and fills in the name and email when they
     * are present and not the literal text "null". It then shows the profile picture, clears the
     * active session and hides the login button. On a closed session it clears the stored token.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (state.isOpened()) {
            Log.i(TAG, "Logged in...");

             /* make the API call */
            Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {
                    if (response != null) {
                        if(response.getRawResponse() != null){
                            if (user != null) {
                                if(user.getName() != null &&
                                        !user.getName().contentEquals("null")){
                                    fullNameEt.setText(user.getName());

                                }

                                if(user.getProperty("email") != null &&
                                        !user.getProperty("email").toString().contentEquals("null")){
                                    emailEt.setText(user.getProperty("email").toString());
                                }

                                ((ProfilePictureView) view.findViewById(R.id.friendProfilePicture)).setVisibility(View.VISIBLE);
                                ((ProfilePictureView) view.findViewById(R.id.friendProfilePicture)).setProfileId(user.getId());
                                // With the active session cleared, a later onFBLogin call goes
                                // through openActiveSession again, and only the pre-filled fields
                                // remain.
                                Session.setActiveSession(null);
                                authButton.setVisibility(View.GONE);
                            } else {
                                Log.e(TAG, "User Graph null");
                            }
                        }
                    }
                }
            });

        } else if (state.isClosed()) {
            Log.i(TAG, "Logged out...");
            // clear fb auth token
            session.closeAndClearTokenInformation();
            Session.setActiveSession(null);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The country extras become "(letter code) +code" with hyphens removed, so "US" and "1"
        // give "(US) +1". This setText also triggers the watcher that moves focus to the phone
        // field.
        if(requestCode == Constants.REQUEST_CODE_COUNTRY && resultCode == Activity.RESULT_OK){
            String countryCode = data.getExtras().getString("CountryCode");
            String countryletterCode = data.getExtras().getString("CountryLetterCode");
            countryEt.setText("("+countryletterCode+") +"+countryCode.replace("-", ""));
            Utils.hideVirtualKeyboard(getActivity());
        }else {
            // All other results, including those from the Facebook login activity, must reach
            // uiHelper to complete the session.
            uiHelper.onActivityResult(requestCode, resultCode, data);
        }

    }
}

/*
 * Runs the sign-in screen. It prefills the fields with stored credentials, then checks location
 * permission and non-empty input, posts the credentials as JSON to PublicUserLogin, and routes on
 * the reply. For a verified user, App stores the user and credentials, and getBookingData fetches
 * the booking data. It saves that data in App, copies the first user-settings entry into default
 * shared preferences and opens HomeActivity. For an unverified user, the user's uno, code and
 * mobile go to LoginActivity, which resends the code and switches to the verification fragment.
 * The host activity must be a LoginActivity, since it is cast to one.
 */
package com.dt.ejobman.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.dt.ejobman.App;
import com.dt.ejobman.HomeActivity;
import com.dt.ejobman.LoginActivity;
import com.dt.ejobman.R;
import com.dt.ejobman.models.BookingIData;
import com.dt.ejobman.models.LoginStatusCode;
import com.dt.ejobman.models.User;
import com.dt.ejobman.utils.AppSecret;
import com.dt.ejobman.utils.Constants;
import com.dt.ejobman.utils.GenUtils;
import com.dt.ejobman.utils.TransportManager;
import com.dt.ejobman.utils.TypeFacedTextView;
import com.dt.ejobman.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class SignInFragment extends Fragment{
    View view;
    public static final String TAG = SignInFragment.class.getName();
    Button login;
   TypeFacedTextView signUpText;
   EditText userET,passEt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_signin, container,
                false);
        login=(Button)view.findViewById(R.id.signin);

        ImageView logo=(ImageView)view.findViewById(R.id.seclogo);
        AppSecret.setUpWith(logo,getActivity());

        signUpText=(TypeFacedTextView)view.findViewById(R.id.signUpText);
        // OR-ing in the underline flag keeps the view's existing paint flags.
        signUpText.setPaintFlags(signUpText.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
        signUpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity) getActivity()).changeFragments(new SignUpFragment(), true);
            }
        });
        userET=(EditText) view.findViewById(R.id.etUser);
        passEt=(EditText) view.findViewById(R.id.etPass);
        Utils.setFontforBtns(new Button[]{login},getActivity());
        Utils.setFontforEditText(new EditText[]{userET,passEt},getActivity());
        setupValidation();

        login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onLogin();
            }
        });
        // The prefilled values are whatever App holds, and onLogin writes them only after a
        // verified login.
        userET.setText(App.getUserName());
        passEt.setText(App.getPassword());

        return view;
    }
    private void setupValidation() {

    }

    /**
     * The checks run in order: permission, then input, then connectivity. When permission is
     * missing, a request is issued and nothing more happens; onRequestPermissionsResult calls this
     * method again once access is granted. When the device is offline, the method does nothing.
     */
    public void onLogin(){
        if(!requestLocationAccess()) {
        if (isValidated()) {
            if (!App.isOnline(getActivity())) {

            } else {

                JsonObject jobj = new JsonObject();
                jobj.addProperty("userName", userET.getText().toString());
                jobj.addProperty("password", passEt.getText().toString());

                GenUtils.Log(App.base_url + "PublicUserLogin", userET.getText().toString());

                // This call is paired with the showProgressDialog(0, ...) call at the top of the
                // callback, which runs before any result branch.
                App.showProgressDialog(1, getActivity(), null);
                Ion.with(getActivity()).load(App.base_url
                                + "PublicUserLogin").setJsonObjectBody(jobj)
                        .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e,
                                            JsonObject mresult) {
                        App.showProgressDialog(0, getActivity(), null);
                        // A transport error and an empty body are both reported with the same
                        // connection-error toast.
                        if (mresult == null || e != null) {
                            App.Toast(getActivity(),
                                    getString(R.string.error_conn));

                        } else {
                            JsonObject result = mresult.get("PublicUserLoginResult").getAsJsonObject();

                            Gson gson = new Gson();
                            User mUser = gson.fromJson(result.toString(), new TypeToken<User>() {
                            }.getType());
                            // The status-code checks come before IsUserVerified, so the
                            // verification flag is used only when neither failure code matched.
                            if(mUser.LoginStatusCode== LoginStatusCode.UsernotExists.getValue()){
                                App.Toast(getActivity(),getString(R.string.user_not_exits_msg));
                            }else if(mUser.LoginStatusCode==LoginStatusCode.LoginFailed.getValue()){
                                App.Toast(getActivity(),getString(R.string.invalid_username_password_msg));
                            }
                            else if (mUser.IsUserVerified) {
                                App.setmUser(mUser);
                                App.setLoggedIn(true);
                                App.setUserName(userET.getText().toString());
                                App.setPassword(passEt.getText().toString());
                                getBookingData();
                            } else {
                                ((LoginActivity) getActivity()).PublicUserUno = mUser.PublicUserUno;
                                ((LoginActivity) getActivity()).VerificationCode = "" + mUser.VerificationCode;
                                ((LoginActivity) getActivity()).mobileNo = mUser.MobileNo;
                                ((LoginActivity) getActivity()).resendVerificationCode(mUser.MobileNo,""+mUser.VerificationCode);
                                ((LoginActivity) getActivity()).changeFragments(new UserVerificationFragment(), false);
                            }
                        }
                    }
                });
            }
        }
        }
    }

    /**
     * The callback hides the progress dialog first. It then skips all further work when
     * getActivity is null, because every later step needs the activity.
     */
    private void getBookingData() {

       String url=Utils.getBookingDataURL(getActivity());

        GenUtils.Log("get Booking Data", url);

        App.showProgressDialog(1, getActivity(), getString(R.string.initializing_toast));
        Ion.with(this)
                .load(url)
                .as(
                        new TypeToken<BookingIData>() {
                        }).setCallback(new FutureCallback<BookingIData>() {
            @Override
            public void onCompleted(Exception e, BookingIData iData) {
                App.showProgressDialog(0, getActivity(), "");
                if (getActivity() == null) {
                } else {
                    if (e == null && iData!=null) {
                        App.setiData(iData);
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

                        // Every preference comes from userSettings entry 0, so the response needs
                        // at least one entry. Values are stored as strings; for example,
                        // OrderTypeUno 3 is saved as "3". The name lookups run after App.setiData,
                        // so any lookup that reads App's data sees this response.
                        prefs.edit().putString("ordertype_uno", ""+iData.userSettings.get(0).OrderTypeUno).apply();
                        prefs.edit().putString("payment_type_uno", ""+iData.userSettings.get(0).PaymentTypeUno).apply();
                        prefs.edit().putString("vehicle_group_uno", ""+iData.userSettings.get(0).VehicleGroupUno).apply();
                        prefs.edit().putString("payment_type_name", new Utils(getActivity()).getChosenPayType(iData.userSettings.get(0).PaymentTypeUno).PaymentTypeName).apply();
                        prefs.edit().putString("vehicle_group_name", new Utils(getActivity()).getChosenVehicleGroup(iData.userSettings.get(0).VehicleGroupUno).VehicleGroupName).apply();
                        prefs.edit().putString("ordertype_name", new Utils(getActivity()).getChosenOrderType(iData.userSettings.get(0).OrderTypeUno).OrderTypeName).apply();

                        // Finishing the login activity after starting HomeActivity means Back does
                        // not return to sign-in.
                        startActivity(new Intent(getActivity(),HomeActivity.class));
                        getActivity().finish();

                    } else {
                        TransportManager.onError(getActivity());
                    }

                }
            }
        });
    }

    /**
     * Only the first empty field is shaken, user name before password. Because of trim, input of
     * only spaces, such as "  ", counts as empty.
     */
    public boolean isValidated() {
        if(userET.getText().toString().trim().isEmpty()){
            Utils.shakeEditText(userET,getActivity());
        }
        else if(passEt.getText().toString().trim().isEmpty()){
            Utils.shakeEditText(passEt,getActivity());
        }
        else{
            return true;
        }
        return false;
    }

    /**
     * Returns true when a request was just issued, which tells onLogin to stop and wait. Either
     * fine or coarse access already granted is enough to return false, although the request asks
     * only for fine location.
     */
    private boolean requestLocationAccess() {
        int hasLocationPermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasLocationPermission != PackageManager.PERMISSION_GRANTED&&ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constants.PERMISSIONS_REQUEST_LOCATION);
            return true;
        }
        return false;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // Only the first result is checked, since a single permission was requested. A grant
        // reruns onLogin, which now passes the permission check.
        if (requestCode == Constants.PERMISSIONS_REQUEST_LOCATION) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onLogin();
            } else {
                App.Toast(getActivity(),"Please allow location access to proceed");
            }
        }
    }


}

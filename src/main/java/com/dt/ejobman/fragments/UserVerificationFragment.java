/*
 * Lets the user enter the code sent by SMS after sign-up, compares it on the device with the code
 * returned at registration, and then confirms it with the server. On success it resets the user
 * info and moves to SignInFragment. onCreate copies the code, mobile number and user id from
 * LoginActivity, so those must be set before this fragment is created. While the fragment is
 * resumed, a receiver fills in the code from "SMS_RECEIVE" broadcasts and verifies it
 * automatically. The resend link hides itself after a tap and reappears after 60 seconds.
 */
package com.dt.ejobman.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dt.ejobman.App;
import com.dt.ejobman.LoginActivity;
import com.dt.ejobman.R;
import com.dt.ejobman.utils.GenUtils;
import com.dt.ejobman.utils.TypeFacedTextView;
import com.dt.ejobman.utils.Utils;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class UserVerificationFragment extends Fragment {

    public static final String TAG = UserVerificationFragment.class.getName();

    TypeFacedTextView verifyMsg,resendCodeText;

    EditText verficationCodeEt;

    Button verifyBtn;

    View view;

    String veCode = "",mobNo = "";

    int publicUserUno = 0;

    /**
     * Holds the pending showResendText callback, so it can be removed both on resend and in
     * onDestroyView.
     */
    Handler handler = new Handler();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        veCode = ((LoginActivity) getActivity()).VerificationCode;
        mobNo = ((LoginActivity) getActivity()).mobileNo;
        publicUserUno = ((LoginActivity)getActivity()).PublicUserUno;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_verification, container, false);
        verifyBtn = (Button)view.findViewById(R.id.verifyBtn);

        resendCodeText = (TypeFacedTextView)view.findViewById(R.id.verficationResendText);
        resendCodeText.setPaintFlags(resendCodeText.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
        resendCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing any pending reshow first ensures only one 60000 ms timer is running.
                // The link is hidden 500 ms after the tap and shown again about a minute later.
                handler.removeCallbacks(showResendText);
                ((LoginActivity)getActivity()).resendVerificationCode(mobNo,veCode);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resendCodeText.setVisibility(View.INVISIBLE);
                    }
                },500);
                handler.postDelayed(showResendText,60000);
            }
        });

        verficationCodeEt = (EditText)view.findViewById(R.id.verificationCodeEt);
        verifyMsg = (TypeFacedTextView)view.findViewById(R.id.verifyMsg);
        verifyMsg.setText(getString(R.string.verification_code_sent_to_label) + mobNo);

        Utils.setFontforBtns(new Button[]{verifyBtn},getActivity());
        Utils.setFontforEditText(new EditText[]{verficationCodeEt},getActivity());

        verifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVerify();
            }
        });

       return view;

    }

    /**
     * Fills the field from the "sms_code_key" extra and verifies at once. onVerify still compares
     * the value with veCode.
     */
    BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent!= null){
                verficationCodeEt.setText(intent.getExtras().getString("sms_code_key"));
                onVerify();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered here and unregistered in onPause, so codes are only filled in
        // while the fragment is resumed.
        getActivity().registerReceiver(smsReceiver, new IntentFilter("SMS_RECEIVE"));
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(smsReceiver);
    }

    @Override
    public void onDestroyView() {
        // Removing the pending runnable keeps it from touching resendCodeText after the view is
        // destroyed.
        handler.removeCallbacks(showResendText);
        super.onDestroyView();
    }

    /**
     * Runs only when the code matches locally and the device is online. It posts publicUserUno and
     * the trimmed code to PublicUserVerfication. If BoolResult comes back true, it resets the user
     * info and shows SignInFragment; otherwise it shows an error toast.
     */
    public void onVerify(){
        if(isValidated() && App.isOnline(getActivity())){
            JsonObject jobj= new JsonObject();
            jobj.addProperty("publicUserUno", publicUserUno);
            jobj.addProperty("verificationCode", verficationCodeEt.getText().toString().trim());

            GenUtils.Log("tag",jobj.toString());

            App.showProgressDialog(1,getActivity(),null);
            Ion.with(getActivity())
                    .load(App.base_url + "PublicUserVerfication")
                    .setJsonObjectBody(jobj).asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject mresult) {
                            App.showProgressDialog(0,getActivity(),null);
                            if (mresult != null && e == null) {
                                JsonObject result = mresult.get("PublicUserVerficationResult").getAsJsonObject();
                                if(result.get("BoolResult").getAsBoolean()){
                                    App.Toast(getActivity(),getString(R.string.verified_login_msg));
                                    ((LoginActivity)getActivity()).resetUserInfo();
                                    ((LoginActivity)getActivity()).changeFragments(new SignInFragment(),false);
                                }else{
                                    App.Toast(getActivity(),getString(R.string.error_on_verify_msg));
                                }
                            }else{
                                App.Toast(getActivity(),getString(R.string.error_conn));
                            }
                        }
                    });
        }
    }

    /**
     * An empty field only shakes, and a mismatch only shows a toast. The input is trimmed but
     * veCode is not, so " 1234 " matches "1234".
     */
    public boolean isValidated(){
        boolean valid=false;
        if(verficationCodeEt.getText().toString().trim().isEmpty()){
            Utils.shakeEditText(verficationCodeEt, getActivity());
        }else if(!veCode.contentEquals(verficationCodeEt.getText().toString().trim())){
            App.Toast(getActivity(),getString(R.string.invalid_verification_code));
        } else{
            valid = true;
        }
        return valid;
    }

    Runnable showResendText = new Runnable() {
        @Override
        public void run() {
            resendCodeText.setVisibility(View.VISIBLE);
        }
    };
}

package com.dt.ejobman;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.dt.ejobman.fragments.SignInFragment;
import com.dt.ejobman.models.WSResult;
import com.dt.ejobman.utils.AppUpdateHelper;
import com.dt.ejobman.utils.GConvert;
import com.dt.ejobman.utils.GenUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

/**
 * Launcher. Hosts sign-in, sign-up and verification in loginContainer, shows the text of a tapped
 * notification ("NotMessage" extra) and checks once per start for a newer app version.
 * The public fields carry the account being verified from sign-in / sign-up to verification.
 */
public class LoginActivity extends AppCompatActivity {

    public static final String TAG = LoginActivity.class.getName();
    public static final String EXTRA_NOT_MESSAGE = "NotMessage";

    public int PublicUserUno;
    public String VerificationCode = "";
    public String mobileNo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // After a configuration change the fragment manager restores the current fragment.
        if (savedInstanceState == null) {
            changeFragments(new SignInFragment(), false);
            checkLatestVersion();
        }
        showNotificationMessage(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showNotificationMessage(intent);
    }

    /**
     * Shows a notification's text once; the extra is removed so a recreation does not repeat it.
     */
    private void showNotificationMessage(Intent intent) {
        if (intent == null)
            return;
        String message = intent.getStringExtra(EXTRA_NOT_MESSAGE);
        if (message != null && !message.isEmpty()) {
            App.Toast(this, message, getString(R.string.app_name));
            intent.removeExtra(EXTRA_NOT_MESSAGE);
        }
    }

    /**
     * The fragment's class name is its tag and back stack name. Without addToBackStack the back
     * stack is cleared first, so the new fragment becomes the root.
     */
    public void changeFragments(Fragment fragment, boolean addToBackStack) {
        String tag = fragment.getClass().getName();
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (addToBackStack) {
                ft.addToBackStack(tag);
            } else {
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            ft.replace(R.id.loginContainer, fragment, tag).commit();
            getSupportFragmentManager().executePendingTransactions();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks the service to send the verification code to mobNo by SMS.
     */
    public void resendVerificationCode(String mobNo, String code) {
        JsonObject jobj = new JsonObject();
        jobj.addProperty("mobileNo", mobNo);
        jobj.addProperty("verificationCode", code);
        jobj.addProperty("companyUno", GConvert.ToInt(getString(R.string.company_uno_signup)));

        GenUtils.Log(TAG, jobj.toString());
        Ion.with(this)
                .load(App.base_url + "SendVerificationCode")
                .setJsonObjectBody(jobj)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e != null || result == null) {
                            App.Toast(LoginActivity.this, getString(R.string.error_conn));
                        }
                    }
                });
    }

    public void resetUserInfo() {
        PublicUserUno = 0;
        VerificationCode = "";
        mobileNo = "";
    }

    /**
     * Hands the service's latest version (IntResult), store flag (BoolResult) and download URL
     * (StringResult) to AppUpdateHelper. A failed check is only logged.
     */
    private void checkLatestVersion() {
        Ion.with(this)
                .load(App.base_url + "GetLatestAppVersion")
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e != null || result == null || isFinishing()) {
                            GenUtils.Log(TAG, "Version check failed");
                            return;
                        }
                        try {
                            WSResult version = new Gson().fromJson(result.get("GetLatestAppVersionResult"), WSResult.class);
                            if (version != null)
                                AppUpdateHelper.checkLatestVersion(version.IntResult, version.BoolResult, version.StringResult, LoginActivity.this);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The fragments (e.g. SignInFragment's location request) get theirs through super.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppUpdateHelper.runTimePermissionResult(requestCode, permissions, grantResults);
    }
}

/*
 * Stand-in for the Facebook SDK 3, not the real SDK. Its sign-in is a web dialog against
 * Facebook's servers (a sign-in service this app cannot use here), so this plain class carries
 * only the members the app calls. Sign-in succeeds at once with the profile set in
 * com.facebook.StandInProfile.current.
 */
package com.facebook.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The "Log in with Facebook" button. Unless the app sets its own click listener, a click opens
 * the active session (a new one if there is none or it is closed) with the read permissions set
 * here, or signs out when the session is open.
 */
public class LoginButton extends Button {

    private Fragment fragment;
    private List<String> readPermissions = Collections.emptyList();

    public LoginButton(Context context) {
        super(context);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (getText() == null || getText().length() == 0) {
            setText("Log in with Facebook");
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logInOrOut();
            }
        });
    }

    /** The fragment the sign-in is started from. */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = permissions == null ? Collections.<String>emptyList()
                : new ArrayList<String>(permissions);
    }

    private void logInOrOut() {
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            session.closeAndClearTokenInformation();
            return;
        }
        if (session == null || session.isClosed()) {
            session = new Session(getContext());
            Session.setActiveSession(session);
        } else if (session.getState() != SessionState.CREATED) {
            return;   // already signing in
        }
        session.openForRead(new Session.OpenRequest(fragment).setPermissions(readPermissions));
    }
}

/*
 * Stand-in for the Facebook SDK 3, not the real SDK. Its sign-in is a web dialog against
 * Facebook's servers (a sign-in service this app cannot use here), so this plain class carries
 * only the members the app calls. Sign-in succeeds at once with the profile set in
 * com.facebook.StandInProfile.current.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Ties the active session to a screen's lifecycle: makes sure there is an active session and
 * that the screen's status callback hears about it while the screen is alive.
 */
public class UiLifecycleHelper {

    private final Activity activity;
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        if (activity == null) {
            throw new IllegalArgumentException("activity must not be null");
        }
        this.activity = activity;
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        attach();
    }

    public void onResume() {
        attach();
    }

    public void onPause() {
        detach();
    }

    public void onDestroy() {
        detach();
    }

    /**
     * The real SDK's sign-in returns here from its sign-in screen. The stand-in signs in without
     * another screen, so there is never a sign-in result to pass on and this leaves the session
     * as it is.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Creates the active session if there is none and registers the callback on it. */
    private void attach() {
        Session session = Session.getActiveSession();
        if (session == null) {
            session = new Session(activity);
            Session.setActiveSession(session);
        }
        session.addCallback(callback);
    }

    private void detach() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.removeCallback(callback);
        }
    }
}

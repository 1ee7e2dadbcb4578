/*
 * Stand-in for the Facebook SDK 3, not the real SDK. Its sign-in is a web dialog against
 * Facebook's servers (a sign-in service this app cannot use here), so this plain class carries
 * only the members the app calls. Sign-in succeeds at once with the profile set in
 * com.facebook.StandInProfile.current.
 */
package com.facebook;

/** The states a Session goes through. */
public enum SessionState {
    CREATED,
    OPENING,
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this == CLOSED || this == CLOSED_LOGIN_FAILED;
    }
}

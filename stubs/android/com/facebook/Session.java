/*
 * Stand-in for the Facebook SDK 3, not the real SDK. Its sign-in is a web dialog against
 * Facebook's servers (a sign-in service this app cannot use here), so this plain class carries
 * only the members the app calls. Sign-in succeeds at once with the profile set in
 * com.facebook.StandInProfile.current.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A Facebook sign-in session. Opening it moves it to OPENING and then, on the main thread, to
 * OPENED (or to CLOSED_LOGIN_FAILED when StandInProfile.current is null). Every state change is
 * reported to the session's status callbacks on the main thread.
 */
public class Session {

    /** Told about each state change of a session. */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /** What to ask for when opening a session. */
    public static final class OpenRequest {
        private List<String> permissions = Collections.emptyList();
        private StatusCallback callback;

        /**
         * The real SDK shows its sign-in screen from this fragment; the stand-in's sign-in needs
         * no screen.
         */
        public OpenRequest(Fragment fragment) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions == null ? Collections.<String>emptyList()
                    : new ArrayList<String>(permissions);
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    private static Session activeSession;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state = SessionState.CREATED;
    private List<String> permissions = Collections.emptyList();

    public Session(Context context) {
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * Makes a new session the active one and opens it when allowLoginUI is true. With
     * allowLoginUI false it returns null: the stand-in keeps no token from earlier sign-ins.
     */
    public static Session openActiveSession(Activity activity, Fragment fragment, boolean allowLoginUI,
                                            StatusCallback callback) {
        if (!allowLoginUI) {
            return null;
        }
        Session session = new Session(activity);
        setActiveSession(session);
        session.openForRead(new OpenRequest(fragment).setCallback(callback));
        return session;
    }

    public synchronized SessionState getState() {
        return state;
    }

    public synchronized boolean isOpened() {
        return state.isOpened();
    }

    public synchronized boolean isClosed() {
        return state.isClosed();
    }

    /** The permissions granted when the session opened. */
    public synchronized List<String> getPermissions() {
        return Collections.unmodifiableList(permissions);
    }

    /** Signs in with the requested read permissions. Only a newly created session can be opened. */
    public void openForRead(OpenRequest request) {
        final List<String> requested;
        synchronized (this) {
            if (state != SessionState.CREATED) {
                throw new UnsupportedOperationException(
                        "Cannot call openForRead after the session has been opened or closed.");
            }
            requested = request == null ? Collections.<String>emptyList() : request.permissions;
            if (request != null && request.callback != null) {
                addCallback(request.callback);
            }
        }
        changeState(SessionState.OPENING, null);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (Session.this) {
                    if (state != SessionState.OPENING) {
                        return;   // closed while signing in
                    }
                }
                if (StandInProfile.current == null) {
                    changeState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Log in attempt aborted."));
                } else {
                    synchronized (Session.this) {
                        permissions = requested;
                    }
                    changeState(SessionState.OPENED, null);
                }
            }
        });
    }

    /** Signs out and forgets the sign-in. Does nothing on a session that is already closed. */
    public void closeAndClearTokenInformation() {
        synchronized (this) {
            if (state.isClosed()) {
                return;
            }
            permissions = Collections.emptyList();
        }
        changeState(SessionState.CLOSED, null);
    }

    synchronized void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    synchronized void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    /** Sets the state now and tells the callbacks registered when they run, on the main thread. */
    private void changeState(final SessionState newState, final Exception exception) {
        synchronized (this) {
            state = newState;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<StatusCallback> toCall;
                synchronized (Session.this) {
                    toCall = new ArrayList<StatusCallback>(callbacks);
                }
                for (StatusCallback callback : toCall) {
                    callback.call(Session.this, newState, exception);
                }
            }
        });
    }
}

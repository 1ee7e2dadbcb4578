/*
 * Stand-in for the Facebook SDK 3, not the real SDK. Its sign-in is a web dialog against
 * Facebook's servers (a sign-in service this app cannot use here), so this plain class carries
 * only the members the app calls. Sign-in succeeds at once with the profile set in
 * com.facebook.StandInProfile.current.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

/** Graph requests. */
public class Request {

    /** Receives the answer to a "me" request. */
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private Request() {
    }

    /**
     * Asks for the signed-in user. The callback runs later on the main thread with the profile in
     * StandInProfile.current (taken now), or with a null user and a response without text when
     * the session is not open or no profile is set.
     */
    public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
        final StandInProfile profile = (session != null && session.isOpened()) ? StandInProfile.current : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (profile == null) {
                    callback.onCompleted(null, new Response(null));
                } else {
                    callback.onCompleted(profile.toGraphUser(), new Response(profile.toJson()));
                }
            }
        });
    }
}

/*
 * Stand-in for Google Play services (gcm), not the real SDK. Play services need the Play services
 * host app on the device and no gcm library is served, so this plain class carries only the
 * members the app calls. A push is delivered by the host (or a test) calling onMessageReceived.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/** Base of the app's push receiver. */
public abstract class GcmListenerService extends Service {

    /**
     * Called for each push: from is the sender id, data the message's key/value pairs. Does
     * nothing unless overridden.
     */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Stand-in for Google Play services (gcm), not the real SDK. Play services need the Play services
 * host app on the device and no gcm library is served, so this plain class carries only the
 * members the app calls, with working behaviour.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.UUID;

/**
 * Hands out push registration tokens. The device gets a random instance id the first time, and
 * each sender a random token for it; both are kept in the stand-in's own preferences file
 * ("standin_gcm"), so registering again on the same device returns the same token.
 */
public class GoogleCloudMessaging {

    private static final String PREFS = "standin_gcm";
    private static final String KEY_INSTANCE_ID = "instance_id";
    private static final String KEY_TOKEN_PREFIX = "token:";
    private static final char[] TOKEN_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

    private static GoogleCloudMessaging instance;

    private final Context context;
    private final SecureRandom random = new SecureRandom();

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new GoogleCloudMessaging(app);
        }
        return instance;
    }

    /**
     * Registers this device for pushes from the given senders and returns its token. Blocks
     * briefly (it only reads or writes preferences); may be called from any thread.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        StringBuilder senders = new StringBuilder();
        for (String sender : senderIds) {
            if (sender == null || sender.trim().isEmpty()) {
                throw new IOException("INVALID_SENDER");
            }
            if (senders.length() > 0) senders.append(',');
            senders.append(sender.trim());
        }
        synchronized (GoogleCloudMessaging.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String instanceId = prefs.getString(KEY_INSTANCE_ID, null);
            if (instanceId == null) {
                instanceId = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
                prefs.edit().putString(KEY_INSTANCE_ID, instanceId).commit();
            }
            String key = KEY_TOKEN_PREFIX + senders;
            String token = prefs.getString(key, null);
            if (token == null) {
                token = instanceId + ":APA91b" + randomChars(134);
                if (!prefs.edit().putString(key, token).commit()) {
                    throw new IOException("SERVICE_NOT_AVAILABLE");
                }
            }
            return token;
        }
    }

    private String randomChars(int count) {
        char[] out = new char[count];
        for (int i = 0; i < count; i++) {
            out[i] = TOKEN_CHARS[random.nextInt(TOKEN_CHARS.length)];
        }
        return new String(out);
    }
}

/*
 * Receives push messages for a logged-in user and turns each one into a notification plus an
 * EventBus event. onMessageReceived needs both "data" and "value" in the bundle, and the integer
 * parsed from "value" chooses the path. The tracking type goes to trackingDataRecived, which
 * records the booking data in App and posts it. Any other type becomes a PushMessage that is
 * posted as an alert. Both paths end in generateNotification, which first calls playNotification
 * to sound a tone at full music volume and then shows a notification that opens LoginActivity.
 */
package com.dt.ejobman.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.dt.ejobman.App;
import com.dt.ejobman.LoginActivity;
import com.dt.ejobman.R;
import com.dt.ejobman.models.BookingPushData;
import com.dt.ejobman.models.MessageEvent;
import com.dt.ejobman.models.MessageType;
import com.dt.ejobman.models.PushMessage;
import com.dt.ejobman.utils.GConvert;
import com.dt.ejobman.utils.GenUtils;
import com.google.android.gms.gcm.GcmListenerService;

import org.greenrobot.eventbus.EventBus;

public class MyGcmListenerService extends GcmListenerService {

    public static final String TAG = MyGcmListenerService.class.getName();
    int UserSettings;
    /**
     * Holds the MediaPlayer from the latest playNotification call; each call replaces it, and the
     * completion listener releases the player once it finishes.
     */
    MediaPlayer player;

    private void generateNotification(Context context, String message, String Title) {
        playNotification(context);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping the notification opens LoginActivity with the message in the "NotMessage" extra;
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance at the top instead of stacking a
        // new one.
        Intent notificationIntent = new Intent(context, LoginActivity.class);
        notificationIntent.putExtra("NotMessage", message);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent mContentIntent;
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, whose extras are replaced by the newest message.
        mContentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notbuilder = new NotificationCompat.Builder(context);
        notbuilder.setWhen(System.currentTimeMillis())
                .setColor(context.getResources().getColor(R.color.app_color))
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setContentTitle(Title)
                .setContentIntent(mContentIntent)
                .setAutoCancel(true)
                .setLights(Color.BLUE, 100, 3000).setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentText(message).setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setSmallIcon(R.mipmap.ic_launcher);
        // The fixed id 0 means a new notification replaces the one still showing rather than
        // adding another.
        notificationManager.notify(0, notbuilder.build());
    }

    private void playNotification(Context context) {
        try {

            final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // The current music volume is saved so that the completion listener can put it back
            // after the tone.
            final int origionalVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            // The music stream is raised to its maximum with flag 0, so no volume UI appears while
            // the tone plays.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

            player = MediaPlayer.create(this, R.raw.notification);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setLooping(false);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Runs only when playback ends: it restores the saved volume, then frees the
                    // player.
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, origionalVolume, 0);
                    mp.release();
                }
            });
            player.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(String from, Bundle bundle) {
        String msgTitle = "";
        // Messages are ignored when the bundle is null or no user is logged in; any exception
        // below is caught and printed.
        if (bundle != null && App.isLoggedIn()) {
            try {
                if (bundle.getString("data") != null) {

                    if (bundle.getString("title") != null)
                        msgTitle = bundle.getString("title");
                    // Without "value" nothing is shown, even when "data" and "title" are present.
                    if (bundle.getString("value") != null) {
                        int notificationType = GConvert.ToInt(bundle.getString("value"));
                        String msg = bundle.getString("data");
                        // A missing or empty title falls back to the app name.
                        if (msgTitle.isEmpty()) msgTitle = getString(R.string.app_name);

                        // this type carries booking tracking data
                        if (notificationType == MessageType.TrackingData.getValue()) {
                            trackingDataRecived(bundle);
                        } else {
                            // Alert path: the text is shown as a notification and also posted as
                            // an AlertMessage event carrying this PushMessage.
                            PushMessage pushMessage = new PushMessage();
                            pushMessage.id = App.getNotificationId();
                            pushMessage.message = msg;
                            pushMessage.title = msgTitle;


                            generateNotification(getApplicationContext(), msg, msgTitle);
                            EventBus.getDefault().post(new MessageEvent(MessageType.AlertMessage.getValue(), pushMessage));

                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void trackingDataRecived(Bundle bundle) {
        // The raw pipe-separated string is stored and posted as is; BookingPushData only parses it
        // here.
        String bookingPsuhData = bundle.getString("data");

        if (bookingPsuhData != null) {
            GenUtils.Log(TAG, bookingPsuhData + bookingPsuhData);
            BookingPushData pushData = new BookingPushData(bookingPsuhData);
            String msgTitle = getString(R.string.app_name);
            if (pushData != null) {
                // App is updated with the raw data and the in-order flag before the TrackingData
                // event is posted.
                App.setPushData(bookingPsuhData);
                App.setIsInOrder(true);
                EventBus.getDefault().post(new MessageEvent(MessageType.TrackingData.getValue(), bookingPsuhData));
            }
            // The notification uses the ride-ready string, not the pushed text, and it appears
            // whenever the data is non-null.
            generateNotification(getApplicationContext(), getString(R.string.ride_ready_toast), msgTitle);
        }
    }
}

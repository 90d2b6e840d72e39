/*
 * Handles Firebase Cloud Messaging callbacks. Token refreshes and data payloads are only logged. A
 * message with a notification payload plays a sound, vibrates for two seconds and posts a
 * notification that opens VentanaMapa when tapped. Under FCM's usual rules, notification messages
 * reach onMessageReceived only while the app is in the foreground.
 */
package com.raldera.conexiomconductor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // The data payload is logged and not acted on.
            Log.d(TAG, "Message data payload: " + remoteMessage.getData().toString());

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // The body becomes the notification text; a notification without a body yields null
            // here.
            String mensaje = remoteMessage.getNotification().getBody();
            sendNotification(mensaje);
        }
    }

    private void sendNotification(String messageBody) {
        Intent intentMain = new Intent(this, VentanaMapa.class);
        // If VentanaMapa is already in the task, the activities above it are closed and it is
        // brought to the front instead of stacking a new copy.
        intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // An android.resource URI naming the same raw sound, which the notification uses as its
        // own sound.
        Uri sound = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.notificacion);
        MediaPlayer mp = MediaPlayer.create(this, R.raw.notificacion);
        // Each notification's player lets go of its resources once the sound has played.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        mp.start();

        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 2000 ms directly, separately from the vibration pattern set on the
        // notification.
        v.vibrate(2000);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Log.d(TAG, "Message Notification Body: ..." + messageBody);

        // A request code derived from the current time in milliseconds, cast to int, usually
        // differs between notifications. FLAG_CANCEL_CURRENT replaces any matching pending intent
        // with a fresh one.
        final PendingIntent activity = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intentMain, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle("Conexiom")
                .setContentText(messageBody)
                .setSmallIcon(R.drawable.isologo)
                .setContentIntent(activity)
                .setSound(sound)
                .setVibrate(new long[] {0, 500,2000})
                .setAutoCancel(true);

        Notification notification = builder.build();

        // The fixed id 0 makes each new notification replace the previous one rather than adding
        // another.
        notificationManager.notify(0, notification);

    }
}

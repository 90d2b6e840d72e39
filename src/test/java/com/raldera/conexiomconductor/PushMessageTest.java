/*
 * Feeds two push messages straight to MyFirebaseMessagingService and checks what reaches the
 * notification manager. A data-only message posts nothing. A message with a body posts a
 * notification titled Conexiom that plays the raw notificacion sound, vibrates for 2000 ms and
 * opens VentanaMapa. Every media player is captured as it is created, so the test can check that
 * the sound's player has finished.
 */
package com.raldera.conexiomconductor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

public class PushMessageTest extends AppTestBase {

    @Test
    public void notificationPayloadPostsANotificationAndDataOnlyPostsNone() {
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // The shadow of each MediaPlayer is recorded on creation, so players.get(0) is the player
        // of the notification sound.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        service.onMessageReceived(new RemoteMessage("central", Collections.singletonMap("id_servicio", "1000"), null));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        service.onMessageReceived(new RemoteMessage("central", Collections.<String, String>emptyMap(), "Nuevo servicio cerca de usted"));
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Conexiom", shadowOf(notification).getContentTitle().toString());
        assertEquals("Nuevo servicio cerca de usted", shadowOf(notification).getContentText().toString());
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.notificacion, notification.sound.toString());
        assertEquals(VentanaMapa.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(2000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // The sound has played (500 ms) and its player is released.
        waitSeconds(1);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }
}

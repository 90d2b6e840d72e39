/*
 * Plain stand-in for Firebase Cloud Messaging: no served version holds these classes beside the
 * Support Library, and delivery needs Play services. Nothing is delivered from outside.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The service that messages and new tokens are handed to. */
public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

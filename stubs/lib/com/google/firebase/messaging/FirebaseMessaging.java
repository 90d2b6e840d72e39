/*
 * Plain stand-in for Firebase Cloud Messaging: no served version holds these classes beside the
 * Support Library, and delivery needs Play services. Nothing is delivered from outside.
 */
package com.google.firebase.messaging;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void setAutoInitEnabled(boolean enabled) {
    }
}

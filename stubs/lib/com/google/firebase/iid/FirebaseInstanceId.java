/*
 * Plain stand-in for Firebase Cloud Messaging: no served version holds these classes beside the
 * Support Library, and delivery needs Play services. Nothing is delivered from outside.
 */
package com.google.firebase.iid;

import java.util.UUID;

/** This install's token: made on first use and kept. */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}

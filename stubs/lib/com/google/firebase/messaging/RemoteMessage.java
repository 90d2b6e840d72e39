/*
 * Plain stand-in for Firebase Cloud Messaging: no served version holds these classes beside the
 * Support Library, and delivery needs Play services. Nothing is delivered from outside.
 */
package com.google.firebase.messaging;

import java.util.Map;

/** A message as delivered: its sender, its data payload and, if any, its notification. */
public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(String from, Map<String, String> data, String notificationBody) {
        this.from = from;
        this.data = data;
        this.notification = notificationBody == null ? null : new Notification(notificationBody);
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}

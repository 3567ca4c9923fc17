// Stand-in for Firebase Cloud Messaging (com.google.firebase): FCM is a push service that can't be
// reached here, so this holds only the members that this app calls.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.Map;

/** One message as FCM hands it over: its data, and its notification part if it has one. */
public final class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = Collections.unmodifiableMap(data);
        this.notification = notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    /** The message's notification title and body. */
    public static final class Notification {
        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}

// Stand-in for Firebase Messaging's RemoteMessage: a push message built on the host's side, with
// an optional notification part (title and body) and a data map.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    public static final class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() { return title; }

        public String getBody() { return body; }
    }

    private final Notification notification;
    private final Map<String, String> data;

    /** A message with a notification part carrying this title and body. */
    public RemoteMessage(String title, String body) {
        this(title, body, null);
    }

    /** A message with a notification part and the given data (may be null). */
    public RemoteMessage(String title, String body, Map<String, String> data) {
        this.notification = new Notification(title, body);
        this.data = data == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(data));
    }

    /** A data-only message: getNotification() returns null. */
    public RemoteMessage(Map<String, String> data) {
        this.notification = null;
        this.data = data == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Notification getNotification() { return notification; }

    public Map<String, String> getData() { return data; }
}

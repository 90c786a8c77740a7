// Stand-in for Firebase Cloud Messaging's message (not served): a message and its notification part,
// null for a data-only message. Tests and the example host make one with the public constructors.
package com.google.firebase.messaging;

public final class RemoteMessage {
    private final Notification notification;

    public RemoteMessage(Notification notification) {
        this.notification = notification;
    }

    public Notification getNotification() {
        return notification;
    }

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

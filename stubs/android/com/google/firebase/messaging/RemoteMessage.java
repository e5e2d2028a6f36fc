// Stand-in for Firebase Cloud Messaging's message (see FirebaseMessagingService): just the data
// that a push carries, so that the host's delivery of one can be played.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}

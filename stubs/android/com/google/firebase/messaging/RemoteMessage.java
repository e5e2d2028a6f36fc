// Stand-in for Firebase Cloud Messaging's message (see FirebaseMessagingService).
package com.google.firebase.messaging;

public class RemoteMessage {
}

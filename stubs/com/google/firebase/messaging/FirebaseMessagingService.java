// Stand-in for Firebase Cloud Messaging (com.google.firebase): FCM is a push service that can't be
// reached here, so this holds only the members that this app calls.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Receives FCM's new tokens and data messages; the host side delivers both. */
public class FirebaseMessagingService extends Service {
    /** FCM has rotated the token: getToken answers with the new one from now on. */
    public void onNewToken(String token) {
        FirebaseMessaging.store(this).edit().putString(FirebaseMessaging.TOKEN, token).apply();
    }

    public void onMessageReceived(RemoteMessage message) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

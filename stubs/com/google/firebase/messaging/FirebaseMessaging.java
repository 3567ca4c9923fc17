// Stand-in for Firebase Cloud Messaging (com.google.firebase): FCM is a push service that can't be
// reached here, so this holds only the members that this app calls.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.Base64;

/** Hands out this install's registration token: made once at random, then kept. */
public final class FirebaseMessaging {
    static final String STORE = "firebase_messaging_stand_in";
    static final String TOKEN = "token";
    private static final SecureRandom RANDOM = new SecureRandom();
    private final FirebaseApp app;

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance());
    }

    /** Without a push service there is nothing to register at start: getToken makes the token. */
    public void setAutoInitEnabled(boolean enabled) {}

    public Task<String> getToken() {
        synchronized (FirebaseMessaging.class) {
            SharedPreferences store = store(app.getApplicationContext());
            String token = store.getString(TOKEN, null);
            if (token == null) {
                byte[] bytes = new byte[32];
                RANDOM.nextBytes(bytes);
                token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
                store.edit().putString(TOKEN, token).apply();
            }
            return Tasks.forResult(token);
        }
    }

    static SharedPreferences store(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }
}

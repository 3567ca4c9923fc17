// Stand-in for Firebase Cloud Messaging (com.google.firebase): FCM is a push service that can't be
// reached here, so this holds only the members that this app calls.
package com.google.firebase;

import android.content.Context;

/** The default app, which FirebaseMessaging needs before it can hand out a token. */
public final class FirebaseApp {
    private static volatile FirebaseApp defaultApp;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static FirebaseApp initializeApp(Context context) {
        // One default app per application: a new Application (a new process) gets its own.
        if (defaultApp == null || defaultApp.context != context.getApplicationContext()) {
            defaultApp = new FirebaseApp(context.getApplicationContext());
        }
        return defaultApp;
    }

    public static FirebaseApp getInstance() {
        if (defaultApp == null) throw new IllegalStateException("Default FirebaseApp is not initialized.");
        return defaultApp;
    }

    public Context getApplicationContext() {
        return context;
    }
}

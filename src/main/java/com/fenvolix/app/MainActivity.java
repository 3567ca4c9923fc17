/*
 * Starts the Capacitor bridge activity with the app's native plugins registered, then sets up
 * notification channels and Firebase. On each create it turns on FCM auto-init and caches a
 * non-empty token under the same preferences file and key that FenvoLixPushPlugin reads. This lets
 * getRegistrationToken succeed without JavaScript calling enable first. The window switches to
 * edge-to-edge drawing, and onNewIntent keeps getIntent() current.
 */
package com.fenvolix.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.view.WindowCompat;

import com.getcapacitor.BridgeActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before the WebView bridge starts loading JavaScript, or the
        // first native call made by the app can silently have no implementation.
        registerPlugin(DeviceIdentityPlugin.class);
        registerPlugin(LanPeerNetworkPlugin.class);
        registerPlugin(FenvoLixNavigationPlugin.class);
        registerPlugin(FenvoLixSystemBarsPlugin.class);
        registerPlugin(FenvoLixPushPlugin.class);
        registerPlugin(FenvoLixAndroidPlugin.class);
        registerPlugin(FenvoLixDeliveryPlugin.class);
        registerPlugin(FenvoLixSharePlugin.class);
        super.onCreate(savedInstanceState);
        FenvoLixNotificationChannels.ensure(this);
        // initializeApp runs before FirebaseMessaging.getInstance(), which needs the default
        // Firebase app to exist.
        FirebaseApp.initializeApp(this);
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        // Failures are silently dropped here; JavaScript can still call enable, which retries and
        // rejects with the cause.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null && !task.getResult().isEmpty()) {
                getSharedPreferences(FenvoLixMessagingService.TOKEN_STORE, MODE_PRIVATE).edit().putString(FenvoLixMessagingService.TOKEN_KEY, task.getResult()).apply();
            }
        });
        // With decor fitting turned off, app content draws under the status and navigation bars,
        // whose colours and icon contrast FenvoLixSystemBarsPlugin sets.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent makes later getIntent() calls return the intent that just
        // arrived rather than the one that first launched the activity.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    // Intentionally a no-op.
    void suppressNextBackgroundDiagnostic() {}
}

/*
 * Bridges Firebase Cloud Messaging and two in-app broadcasts to the JavaScript layer. On load it
 * registers one non-exported receiver that turns a relay-sync broadcast into a relaySyncRequested
 * event and a token-refresh broadcast into an empty fcmTokenRefreshed event; handleOnDestroy
 * unregisters it. enable fetches the FCM token and caches it in the preferences file named by
 * FenvoLixMessagingService.TOKEN_STORE. getRegistrationToken only reads that cache, so it rejects
 * until some writer has stored a token. The opportunities flag lives in the same preferences file.
 */
package com.fenvolix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.FirebaseMessaging;

@CapacitorPlugin(name = "FenvoLixPush")
public class FenvoLixPushPlugin extends Plugin {
    /**
     * Key for the opportunities flag, which is stored in the TOKEN_STORE file rather than a file
     * of its own.
     */
    static final String OPPORTUNITIES_ENABLED_KEY = "opportunities_enabled";
    static final String ACTION_RELAY_SYNC = "com.fenvolix.app.RELAY_SYNC";
    static final String ACTION_TOKEN_REFRESH = "com.fenvolix.app.FCM_TOKEN_REFRESH";
    private BroadcastReceiver relaySyncReceiver;

    @Override
    public void load() {
        super.load();
        relaySyncReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                if (ACTION_RELAY_SYNC.equals(intent.getAction())) {
                    // getStringExtra returns null when an extra is missing, and that value is put
                    // into the payload unchecked, so listeners must allow an absent eventId or
                    // favorId.
                    JSObject data = new JSObject(); data.put("eventId", intent.getStringExtra("eventId")); data.put("favorId", intent.getStringExtra("favorId")); notifyListeners("relaySyncRequested", data);
                    return;
                }
                if (ACTION_TOKEN_REFRESH.equals(intent.getAction())) notifyListeners("fcmTokenRefreshed", new JSObject());
            }
        };
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, so only this app's own sends
        // of these two actions reach the receiver.
        IntentFilter intentFilter = new IntentFilter(ACTION_RELAY_SYNC); intentFilter.addAction(ACTION_TOKEN_REFRESH); ContextCompat.registerReceiver(getContext(), relaySyncReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void handleOnDestroy() {
        // Only the unregister depends on the null check; the field is then cleared unconditionally
        // before the base class tears down.
        if (relaySyncReceiver != null) getContext().unregisterReceiver(relaySyncReceiver); relaySyncReceiver = null; super.handleOnDestroy();
    }

    @PluginMethod
    public void enable(PluginCall call) {
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // A failed task, a null result and an empty string all count as no token; the task's
            // exception, which is null in the last two cases, is attached to the rejection.
            if (!task.isSuccessful() || task.getResult() == null || task.getResult().isEmpty()) { call.reject("FCM registration token was unavailable.", task.getException()); return; }
            // apply() writes asynchronously, so the call may resolve before the token reaches
            // disk; MainActivity writes the same key on start-up.
            getContext().getSharedPreferences(FenvoLixMessagingService.TOKEN_STORE, Context.MODE_PRIVATE).edit().putString(FenvoLixMessagingService.TOKEN_KEY, task.getResult()).apply();
            JSObject response = new JSObject(); response.put("registered", true); call.resolve(response);
        });
    }

    @PluginMethod
    public void getRegistrationToken(PluginCall call) {
        String token = getContext().getSharedPreferences(FenvoLixMessagingService.TOKEN_STORE, Context.MODE_PRIVATE).getString(FenvoLixMessagingService.TOKEN_KEY, null);
        if (token == null || token.isEmpty()) { call.reject("FCM registration token was unavailable."); return; }
        JSObject response = new JSObject(); response.put("token", token); call.resolve(response);
    }

    @PluginMethod
    public void setOpportunitiesEnabled(PluginCall call) {
        // A missing enabled argument falls back to false, which turns the flag off.
        boolean enabled = call.getBoolean("enabled", false);
        getContext().getSharedPreferences(FenvoLixMessagingService.TOKEN_STORE, Context.MODE_PRIVATE).edit().putBoolean(OPPORTUNITIES_ENABLED_KEY, enabled).apply();
        JSObject response = new JSObject(); response.put("enabled", enabled); call.resolve(response);
    }

    @PluginMethod
    public void setBackgroundMissionActive(PluginCall call) {
        // No background mission is started here; the caller must control delivery explicitly.
        JSObject response = new JSObject();
        // No arguments are read; every call resolves with these same two fixed values.
        response.put("running", false);
        response.put("explicitDeliveryControlRequired", true);
        call.resolve(response);
    }
}

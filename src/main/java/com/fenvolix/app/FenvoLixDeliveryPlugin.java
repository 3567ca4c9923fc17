/*
 * Bridges web calls to the native delivery location session run by FenvoLixBackgroundService.
 * start checks the mission ID, phase and HTTPS relay URL and asks for the location permission
 * alias when it is missing. It then hands off to startAfterLocationPermission, which refuses a
 * different active mission or disabled location services before asking the service to start.
 * update and stop compare the stored session from readSession with the given mission ID before
 * forwarding to the service. Every reply is built on status(), which reads session, permission,
 * location-service and notification state fresh on each call, so each method only adds its outcome
 * flags.
 */
package com.fenvolix.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Starts, updates and stops the active delivery location session run by
 * {@link FenvoLixBackgroundService}, and reports its status.
 */
@CapacitorPlugin(
    name = "FenvoLixDelivery",
    permissions = {
        @Permission(
            alias = "location",
            strings = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            })
    })
public final class FenvoLixDeliveryPlugin extends Plugin {
    // Rejects bad input before any permission prompt, so a call that would fail anyway never
    // triggers one; when permission is missing, the call is kept and resumed in
    // locationPermissionCallback.
    @PluginMethod
    public void start(final PluginCall call) {
        final String missionId = call.getString("missionId");
        final String phase = call.getString("phase");
        final String relayUrl = call.getString("relayUrl");
        if (!FenvoLixBackgroundService.validMissionId(missionId)
                || !FenvoLixBackgroundService.validPhase(phase)
                || !FenvoLixBackgroundService.validRelayUrl(relayUrl)) {
            call.reject("A valid mission ID, active delivery phase, and HTTPS relay URL are required.");
            return;
        }
        if (!FenvoLixBackgroundService.hasLocationPermission(getContext())) {
            // The callback name must match the PermissionCallback method below, because Capacitor
            // looks it up by this string.
            requestPermissionForAlias("location", call, "locationPermissionCallback");
            return;
        }
        startAfterLocationPermission(call);
    }

    // A denial resolves instead of rejecting, so the caller receives a normal status object
    // flagged with started false and permissionRequired true rather than an error.
    @PermissionCallback
    private void locationPermissionCallback(final PluginCall call) {
        if (!FenvoLixBackgroundService.hasLocationPermission(getContext())) {
            final JSObject denied = status();
            denied.put("started", false);
            denied.put("permissionRequired", true);
            call.resolve(denied);
            return;
        }
        startAfterLocationPermission(call);
    }

    // Reads and validates the arguments again because this is also reached from the permission
    // callback, where only the saved call is available.
    private void startAfterLocationPermission(final PluginCall call) {
        final String missionId = call.getString("missionId");
        final String phase = call.getString("phase");
        final String relayUrl = call.getString("relayUrl");
        if (!FenvoLixBackgroundService.validMissionId(missionId)
                || !FenvoLixBackgroundService.validPhase(phase)
                || !FenvoLixBackgroundService.validRelayUrl(relayUrl)) {
            call.reject("A valid mission ID, active delivery phase, and HTTPS relay URL are required.");
            return;
        }
        final FenvoLixBackgroundService.Session currentSession =
            FenvoLixBackgroundService.readSession(getContext());
        // Only one mission may hold the session: a stored session for another mission resolves
        // with reason another_active_delivery, while the same mission ID falls through to
        // requestStart again with the new phase and relay URL.
        if (currentSession != null && !currentSession.missionId.equals(missionId)) {
            final JSObject conflict = status();
            conflict.put("started", false);
            conflict.put("reason", "another_active_delivery");
            call.resolve(conflict);
            return;
        }
        // Checked after the conflict test, so a second mission reports the conflict even when
        // location services are off.
        if (!FenvoLixBackgroundService.isSystemLocationEnabled(getContext())) {
            final JSObject disabled = status();
            disabled.put("started", false);
            disabled.put("locationServicesRequired", true);
            call.resolve(disabled);
            return;
        }

        try {
            // Only SecurityException and IllegalStateException are turned into rejections; on
            // success the reply forces running, missionId and phase to the requested values
            // instead of relying on what status() finds in storage at this moment.
            FenvoLixBackgroundService.requestStart(
                getContext(),
                missionId,
                phase,
                relayUrl);
            final JSObject result = status();
            result.put("started", true);
            result.put("running", true);
            result.put("missionId", missionId);
            result.put("phase", phase);
            call.resolve(result);
        } catch (SecurityException | IllegalStateException exception) {
            call.reject("Android could not start active delivery location sharing.", exception);
        }
    }

    // Only the phase of the stored session can change; the mission ID must equal the stored one,
    // so a null missionId is rejected because equals(null) is false.
    @PluginMethod
    public void update(final PluginCall call) {
        final String missionId = call.getString("missionId");
        final String phase = call.getString("phase");
        final FenvoLixBackgroundService.Session currentSession =
            FenvoLixBackgroundService.readSession(getContext());
        if (currentSession == null || !currentSession.missionId.equals(missionId)) {
            call.reject("No matching active delivery location session exists.");
            return;
        }
        // The session match is checked first, so a call with neither a matching mission nor a
        // valid phase gets the no-session message.
        if (!FenvoLixBackgroundService.validPhase(phase)) {
            call.reject("An active delivery phase is required.");
            return;
        }
        try {
            FenvoLixBackgroundService.requestPhaseUpdate(getContext(), missionId, phase);
            final JSObject result = status();
            result.put("updated", true);
            result.put("running", true);
            result.put("missionId", missionId);
            result.put("phase", phase);
            call.resolve(result);
        } catch (SecurityException | IllegalStateException exception) {
            call.reject("Android could not update active delivery location sharing.", exception);
        }
    }

    // A null missionId skips the match check and stops whatever session exists, while a named
    // mission must be the stored one; with no stored session the stop request is still sent.
    @PluginMethod
    public void stop(final PluginCall call) {
        final String missionId = call.getString("missionId");
        final FenvoLixBackgroundService.Session currentSession =
            FenvoLixBackgroundService.readSession(getContext());
        if (currentSession != null && missionId != null && !currentSession.missionId.equals(missionId)) {
            call.reject("The requested delivery is not the active location session.");
            return;
        }
        try {
            FenvoLixBackgroundService.requestStop(getContext(), missionId);
            final JSObject stopping = status();
            stopping.put("stopped", true);
            stopping.put("active", false);
            stopping.put("running", false);
            // The reply clears missionId and phase and sets active and running false, overriding
            // whatever status() still reads from storage.
            stopping.put("missionId", null);
            stopping.put("phase", null);
            call.resolve(stopping);
        } catch (SecurityException | IllegalStateException exception) {
            call.reject("Android could not stop active delivery location sharing.", exception);
        }
    }

    @PluginMethod
    public void getStatus(final PluginCall call) {
        call.resolve(status());
    }

    // active comes from the stored session and running from the service's own flag, so the two are
    // reported separately. Before Android 13 posting notifications needs no runtime permission, so
    // that field reports granted there.
    private JSObject status() {
        final Context context = getContext();
        final FenvoLixBackgroundService.Session currentSession =
            FenvoLixBackgroundService.readSession(context);
        final JSObject result = new JSObject();
        result.put("active", currentSession != null);
        result.put("running", FenvoLixBackgroundService.isRunning());
        result.put(
            "locationPermissionGranted",
            FenvoLixBackgroundService.hasLocationPermission(context));
        result.put("locationPermission", FenvoLixBackgroundService.hasLocationPermission(context)
            ? "granted"
            : "denied");
        result.put("locationServicesEnabled", FenvoLixBackgroundService.isSystemLocationEnabled(context));
        result.put(
            "notificationPermission",
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED
                ? "granted"
                : "denied");
        // missionId and phase are always present, as null without a session, so callers can read
        // them without checking for the key; startedAt and lastPublishedAt appear only when a
        // session is stored.
        result.put("missionId", null);
        result.put("phase", null);
        if (currentSession != null) {
            result.put("missionId", currentSession.missionId);
            result.put("phase", currentSession.phase);
            result.put("startedAt", currentSession.startedAt);
            result.put("lastPublishedAt", currentSession.lastPublishedAt);
        }
        return result;
    }
}

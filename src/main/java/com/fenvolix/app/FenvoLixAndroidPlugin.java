/*
 * Bridges a Capacitor web layer to Android. It reports a status snapshot of the device, the app
 * version and the permission and settings state. It also requests notification and location
 * permissions, opens system settings screens and posts a test notification. Every call that
 * resolves with data builds that data through status(), so permission requests resolve with a
 * fresh snapshot whether the user grants or denies. The settings-opening methods first call
 * MainActivity.suppressNextBackgroundDiagnostic, then launch a screen and resolve at once.
 */
package com.fenvolix.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * The "location" alias holds both coarse and fine, so one request asks for both, and the user may
 * still grant only approximate access.
 */
@CapacitorPlugin(
        name = "FenvoLixAndroid",
        permissions = {
                @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS }),
                @Permission(alias = "location", strings = {
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                })
        }
)
public class FenvoLixAndroidPlugin extends Plugin {
    @PluginMethod
    public void getStatus(PluginCall call) {
        call.resolve(status());
    }

    @PluginMethod
    public void requestNotifications(PluginCall call) {
        // Below Android 13, POST_NOTIFICATIONS is not a runtime permission, so there is nothing to
        // ask and the snapshot is returned directly; status() applies the same version rule.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !granted(Manifest.permission.POST_NOTIFICATIONS)) {
            // Capacitor resolves through the named callback after the dialog closes. That callback
            // never rejects, so JavaScript must read the "notifications" field to learn whether
            // the user denied.
            requestPermissionForAlias("notifications", call, "notificationPermissionCallback");
            return;
        }
        call.resolve(status());
    }

    @PermissionCallback
    private void notificationPermissionCallback(PluginCall call) {
        call.resolve(status());
    }

    @PluginMethod
    public void requestForegroundLocation(PluginCall call) {
        // A prompt appears only when neither permission is held, so an app holding only
        // approximate access resolves without being asked for precise access.
        if (!granted(Manifest.permission.ACCESS_COARSE_LOCATION)
                && !granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestPermissionForAlias("location", call, "locationPermissionCallback");
            return;
        }
        call.resolve(status());
    }

    @PermissionCallback
    private void locationPermissionCallback(PluginCall call) {
        call.resolve(status());
    }

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        suppressLifecycleDiagnostic();
        // ACTION_APP_NOTIFICATION_SETTINGS exists only from API 26, so older devices get the
        // general app details screen instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            openAppDetails(call);
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        getActivity().startActivity(intent);
        // Resolves as soon as the screen is launched; nothing reports what the user changed there.
        call.resolve();
    }

    @PluginMethod
    public void openLocationSettings(PluginCall call) {
        suppressLifecycleDiagnostic();
        openAppDetails(call);
    }

    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        suppressLifecycleDiagnostic();
        openAppDetails(call);
    }

    @PluginMethod
    public void sendTestNotification(PluginCall call) {
        // Checking first gives a clear rejection instead of a silently dropped notification; the
        // catch below covers a SecurityException thrown by notify itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !granted(Manifest.permission.POST_NOTIFICATIONS)) {
            call.reject("Notification permission is not granted.");
            return;
        }
        // Channel setup runs before notify because on Android 8+ a notification posted to a
        // channel that does not exist is not shown.
        FenvoLixNotificationChannels.ensure(getContext());
        try {
            // A fixed id means repeated tests replace the earlier test notification rather than
            // stacking.
            NotificationManagerCompat.from(getContext()).notify(
                    4108,
                    new NotificationCompat.Builder(getContext(), FenvoLixNotificationChannels.IMPORTANT_UPDATES)
                            .setSmallIcon(R.drawable.ic_stat_fenvolix)
                            .setColor(getContext().getColor(R.color.fenvolix_notification_accent))
                            .setContentTitle("FenvoLix Test")
                            .setContentText("Notifications are working.")
                            .setAutoCancel(true)
                            .build()
            );
            call.resolve();
        } catch (SecurityException error) {
            call.reject("Notification permission is not granted.");
        }
    }

    private void openAppDetails(PluginCall call) {
        Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getContext().getPackageName(), null)
        );
        getActivity().startActivity(intent);
        call.resolve();
    }

    private void suppressLifecycleDiagnostic() {
        // The instanceof guard lets the plugin run under any other activity; in that case this
        // does nothing.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).suppressNextBackgroundDiagnostic();
        }
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(getContext(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    private JSObject status() {
        JSObject data = new JSObject();
        // Falls back to the SDK number, for example "34", when no release string is set.
        data.put("androidVersion", Build.VERSION.RELEASE == null ? String.valueOf(Build.VERSION.SDK_INT) : Build.VERSION.RELEASE);
        data.put("deviceModel", Build.MODEL != null && !Build.MODEL.trim().isEmpty() ? Build.MODEL.trim() : "Android device");

        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            data.put("appVersion", info.versionName == null ? "unknown" : info.versionName);
            // From API 28 the long version code is used; older releases only have the deprecated
            // int field.
            data.put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode);
        } catch (PackageManager.NameNotFoundException error) {
            // Placeholders keep both keys present even when the package lookup fails.
            data.put("appVersion", "unknown");
            data.put("versionCode", 0);
        }

        // Below Android 13 notifications count as granted, matching the skip in
        // requestNotifications.
        boolean notificationsGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || granted(Manifest.permission.POST_NOTIFICATIONS);
        data.put("notifications", notificationsGranted ? "granted" : "denied");
        boolean preciseGranted = granted(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean approximateGranted = granted(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Precise wins when fine is held; coarse alone gives "approximate", and neither gives
        // "denied".
        data.put("location", preciseGranted ? "precise" : approximateGranted ? "approximate" : "denied");
        // These two values and "fcmWorker" below are fixed strings and are not read from the
        // device.
        data.put("backgroundLocation", "not_required");
        data.put("foregroundService", "available");
        // Only reports whether a push token is stored, never the token itself.
        String fcmToken = getContext()
                .getSharedPreferences(FenvoLixMessagingService.TOKEN_STORE, Context.MODE_PRIVATE)
                .getString(FenvoLixMessagingService.TOKEN_KEY, null);
        data.put("fcmToken", fcmToken == null || fcmToken.isEmpty() ? "missing" : "present");
        data.put("fcmWorker", "registered");

        // A null PowerManager leaves the value as "unknown".
        PowerManager powerManager = getContext().getSystemService(PowerManager.class);
        String batteryStatus = "unknown";
        if (powerManager != null) {
            // True means the app is exempt from battery optimization, which is reported as
            // "unrestricted".
            batteryStatus = powerManager.isIgnoringBatteryOptimizations(getContext().getPackageName())
                    ? "unrestricted"
                    : "optimized";
        }
        data.put("batteryOptimization", batteryStatus);
        return data;
    }
}

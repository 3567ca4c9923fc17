/*
 * Defines four notification channel IDs, registers them with Android and checks incoming IDs
 * against them. ensure builds each channel through channel(), which turns vibration on only for
 * high importance, and callers invoke it before posting so the channel exists. isKnown lets
 * callers reject any channel ID that ensure does not create, and the private constructor keeps the
 * class static-only.
 */
package com.fenvolix.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Android notification channel identifiers used by the app's native code.
 */
public final class FenvoLixNotificationChannels {
    public static final String OPPORTUNITIES = "fenvolix_opportunities";
    public static final String DELIVERIES = "fenvolix_deliveries";
    /**
     * Important changes to an active delivery, at a higher importance than
     * routine progress.
     */
    public static final String IMPORTANT_UPDATES = "fenvolix_important_updates";
    /**
     * Low-importance channel for the active delivery location service.
     */
    public static final String BACKGROUND_SERVICE =
        "fenvolix_background_service";

    private FenvoLixNotificationChannels() {}

    /** Creates every static channel; idempotent and safe on pre-O releases. */
    public static void ensure(final Context context) {
        // Channels exist only from Android 8.0; earlier releases rely on the notification's own
        // priority, so there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        final NotificationManager manager =
            context.getSystemService(NotificationManager.class);
        // Without a notification manager, creation is skipped silently.
        if (manager == null) return;
        // Registering an existing ID again leaves the user's settings for that channel in place,
        // so ensure can run before every notification.
        manager.createNotificationChannel(channel(
            OPPORTUNITIES,
            "FenvoLix Opportunities",
            "Relevant favor opportunities",
            NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(channel(
            DELIVERIES,
            "FenvoLix Deliveries",
            "Accepted delivery progress",
            NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(channel(
            IMPORTANT_UPDATES,
            "Important Delivery Updates",
            "Important changes to an active delivery",
            NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(channel(
            BACKGROUND_SERVICE,
            "Active delivery location",
            "Shares progress only during an explicitly started local delivery",
            NotificationManager.IMPORTANCE_LOW));
    }

    private static NotificationChannel channel(
        final String identifier,
        final String name,
        final String description,
        final int importance
    ) {
        final NotificationChannel channel =
            new NotificationChannel(identifier, name, importance);
        channel.setDescription(description);
        // Vibration follows importance: opportunities and important updates vibrate, while
        // deliveries and the background service do not.
        channel.enableVibration(importance == NotificationManager.IMPORTANCE_HIGH);
        return channel;
    }

    /** Accepts only the channels defined here. */
    public static boolean isKnown(final String identifier) {
        // Null returns false because each test calls equals on a constant.
        return OPPORTUNITIES.equals(identifier)
            || DELIVERIES.equals(identifier)
            || IMPORTANT_UPDATES.equals(identifier)
            || BACKGROUND_SERVICE.equals(identifier);
    }
}

/*
 * Handles Firebase Cloud Messaging events for the app. A new token is saved in the fenvolix_fcm
 * preferences and announced by an app-scoped broadcast. Each data message must pass a freshness
 * gate keyed by favorId and stateVersion; the accepted version is recorded and the stored versions
 * are pruned to 256. A mission_created push must then be confirmed live by an HTTPS GET to the
 * relay, and terminal types stop a matching location session. The remaining pushes may show a
 * notification that opens MainActivity through a callback URI, and both paths end with a
 * relay-sync broadcast.
 */
package com.fenvolix.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FenvoLixMessagingService extends FirebaseMessagingService {
    /**
     * One private preferences file holds the token, the opportunities opt-in flag read in
     * onMessageReceived and the push_version_ records.
     */
    static final String TOKEN_STORE = "fenvolix_fcm";
    static final String TOKEN_KEY = "registration_token";
    /**
     * Upper bound on push_version_ entries; the lowest versions beyond it are removed by
     * prunePushVersions after each accepted push.
     */
    private static final int MAX_PUSH_VERSION_RECORDS = 256;

    @Override
    public void onNewToken(final String token) {
        super.onNewToken(token);
        storeToken(token);
        Log.i("FenvoLixAlpha", "FCM token refreshed; registration will resume without logging the token.");
        // setPackage confines the refresh broadcast to this application's own receivers.
        sendBroadcast(new Intent(FenvoLixPushPlugin.ACTION_TOKEN_REFRESH).setPackage(getPackageName()));
    }

    @Override
    public void onMessageReceived(final RemoteMessage message) {
        super.onMessageReceived(message);
        final Map<String, String> data = message.getData();
        final String type = data.get("type");
        final String favorId = data.get("favorId");
        final String eventId = data.get("eventId");
        // Missing or non-numeric stateVersion and expiresAt become 0, and isFreshPush rejects
        // either one at 0.
        final long stateVersion = longValue(data.get("stateVersion"));
        final long expiresAt = longValue(data.get("expiresAt"));
        final SharedPreferences preferences =
            getSharedPreferences(TOKEN_STORE, MODE_PRIVATE);
        // Only favor IDs of 1 to 128 letters, digits, underscores or hyphens get a version key;
        // other pushes compare against 0, so any positive version passes but nothing is recorded
        // for them.
        final String versionKey = favorId != null && favorId.matches("[A-Za-z0-9_-]{1,128}")
            ? "push_version_" + favorId
            : null;
        // Example: with stored version 7, stateVersion 8 and expiresAt 20 is accepted and stores
        // 8; a replay of 8, or stateVersion 8 with expiresAt 5, is dropped without any broadcast.
        if (!isFreshPush(
            stateVersion,
            expiresAt,
            versionKey == null ? 0 : preferences.getLong(versionKey, 0))) {
            return;
        }
        // The version is written before the relay check, so a duplicate of this push is dropped
        // even if the relay then reports the opportunity as gone.
        if (versionKey != null && stateVersion > 0) {
            preferences.edit().putLong(versionKey, stateVersion).apply();
            prunePushVersions(preferences);
        }
        // A new-opportunity push is first checked against the relay; if it is
        // not live, only a relay reconciliation is requested.
        if ("mission_created".equals(type)
            && !isLiveOpportunity(data.get("validationUrl"), eventId, favorId)) {
            requestRelayReconciliation(eventId, favorId);
            return;
        }
        // Terminal mission types stop the location session only if it belongs to this favorId; the
        // notification and reconciliation still follow.
        if (isTerminalPushType(type)) {
            FenvoLixBackgroundService.requestStopIfMatching(this, favorId);
        }
        Log.i("FenvoLixAlpha", "FCM message received; requesting relay reconciliation.");
        // Data fields take precedence over the notification payload; blank values fall through to
        // the next source and then to fixed text.
        final String title = valueOr(
            data.get("title"),
            message.getNotification() == null ? null : message.getNotification().getTitle(),
            "FenvoLix");
        final String body = valueOr(
            data.get("body"),
            message.getNotification() == null ? null : message.getNotification().getBody(),
            "Delivery update");
        final String requestedChannel = data.get("channelId");
        // An unknown or missing channelId falls back to DELIVERIES, so the builder only gets
        // channels that ensure creates.
        final String channel = FenvoLixNotificationChannels.isKnown(requestedChannel)
            ? requestedChannel
            : FenvoLixNotificationChannels.DELIVERIES;
        // Opportunity notifications are opt-in and default to off; pushes for any other channel
        // are always presented.
        final boolean opportunitiesEnabled =
            getSharedPreferences(TOKEN_STORE, MODE_PRIVATE)
                .getBoolean(FenvoLixPushPlugin.OPPORTUNITIES_ENABLED_KEY, false);
        final boolean shouldPresentNotification =
            !FenvoLixNotificationChannels.OPPORTUNITIES.equals(channel) || opportunitiesEnabled;

        // Falls back from event ID to favor ID to body, and the body is never blank, so this value
        // always keys both the PendingIntent and the notification ID; pushes sharing it replace
        // each other's notification.
        final String trackingId = valueOr(eventId, favorId, body);
        // The query is empty without a favorId; otherwise each value is URI-encoded, e.g. favorId
        // a1 and type mission_created give ?favorId=a1&type=mission_created&eventId= followed by
        // the tracking ID.
        final String callback = (favorId == null || favorId.isEmpty())
            ? ""
            : "?favorId="
                + Uri.encode(favorId)
                + ((type == null || type.isEmpty()) ? "" : "&type=" + Uri.encode(type))
                + ((trackingId.isEmpty()) ? "" : "&eventId=" + Uri.encode(trackingId));
        final Intent intent =
            new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("com.fenvolix.app://callback" + callback),
                this,
                MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity at the top instead of stacking
        // a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The tracking ID as request code keeps intents for different events apart,
        // FLAG_UPDATE_CURRENT refreshes a matching one, and an explicit mutability flag is
        // required from Android 12.
        final PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            stableId(trackingId),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (shouldPresentNotification) {
            // Channels are created on demand so the notification is never posted to a channel that
            // does not exist yet.
            FenvoLixNotificationChannels.ensure(this);
            final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, channel)
                    .setSmallIcon(R.drawable.ic_stat_fenvolix)
                    .setColor(getColor(R.color.fenvolix_notification_accent))
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);
            try {
                NotificationManagerCompat.from(this)
                    .notify(stableId(trackingId), builder.build());
            } catch (SecurityException ignored) {
                // Without notification permission nothing is shown; the relay
                // reconciliation below still runs.
            }
        }
        // Runs whether or not a notification was shown, passing the tracking ID as the event ID.
        requestRelayReconciliation(trackingId, favorId);
    }

    void storeToken(final String token) {
        getSharedPreferences(TOKEN_STORE, MODE_PRIVATE)
            .edit()
            .putString(TOKEN_KEY, token)
            .apply();
    }

    /**
     * Returns the first non-blank of the two values; the fallback is returned as given, even if
     * blank.
     */
    private static String valueOr(final String first, final String second, final String fallback) {
        if (first != null && !first.trim().isEmpty()) return first;
        if (second != null && !second.trim().isEmpty()) return second;
        return fallback;
    }

    /**
     * These types end a mission, so onMessageReceived uses them to stop a matching location
     * session.
     */
    static boolean isTerminalPushType(final String type) {
        return "mission_completed".equals(type)
            || "mission_cancelled".equals(type)
            || "mission_expired".equals(type)
            || "mission_withdrawn".equals(type);
    }

    /**
     * Asks the relay whether the pushed opportunity still exists. Any failure,
     * oversized response or mismatch counts as not live.
     */
    private boolean isLiveOpportunity(
        final String validationUrl,
        final String eventId,
        final String favorId
    ) {
        // Both IDs must fit the same pattern as version keys because eventId is spliced into the
        // expected request path below.
        if (validationUrl == null
            || eventId == null
            || favorId == null
            || !eventId.matches("[A-Za-z0-9_-]{1,128}")
            || !favorId.matches("[A-Za-z0-9_-]{1,128}")) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            final URL url = new URL(validationUrl);
            // Only a plain HTTPS URL whose path is exactly the event's path is accepted.
            if (!"https".equalsIgnoreCase(url.getProtocol())
                || url.getHost().isEmpty()
                || url.getUserInfo() != null
                || url.getQuery() != null
                || url.getRef() != null
                || !url.getPath().equals("/v1/events/" + eventId)) {
                return false;
            }
            // Redirects are not followed, so the answer must come from the validated host and
            // path.
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Both timeouts are 4 seconds, which bounds how long message handling waits on the
            // relay.
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            // Any status other than 200, including a 3xx redirect, counts as not live.
            if (connection.getResponseCode() != 200) return false;
            try (InputStream input = connection.getInputStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                final byte[] buffer = new byte[2048];
                int total = 0;
                int read;
                // The byte count is checked after each read, so a reply over 16384 bytes is
                // abandoned as soon as it crosses the limit instead of being buffered in full.
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    if (total > 16384) return false;
                    output.write(buffer, 0, read);
                }
                return isMatchingOpportunityResponse(
                    new String(output.toByteArray(), StandardCharsets.UTF_8),
                    eventId,
                    favorId);
            }
        } catch (final Exception ignored) {
            // A failed relay check counts as not live.
            return false;
        } finally {
            // Runs on every exit, including the early returns inside the try block.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Requires the response's event to carry exactly the expected event and
     * favor identities. Malformed responses fail closed.
     */
    static boolean isMatchingOpportunityResponse(
        final String responseBody,
        final String expectedEventId,
        final String expectedFavorId
    ) {
        if (responseBody == null || expectedEventId == null || expectedFavorId == null) {
            return false;
        }
        try {
            // A missing event object or ID key fails the match instead of throwing; only
            // unparsable JSON throws and is caught below.
            final JSONObject event = new JSONObject(responseBody)
                .optJSONObject("event");
            return event != null
                && isExactOpportunity(
                    expectedEventId,
                    expectedFavorId,
                    event.optString("eventId"),
                    event.optString("favorId"));
        } catch (final Exception ignored) {
            return false;
        }
    }

    /**
     * Both expected IDs must be non-null and equal the returned ones exactly, case included.
     */
    static boolean isExactOpportunity(
        final String expectedEventId,
        final String expectedFavorId,
        final String returnedEventId,
        final String returnedFavorId
    ) {
        return expectedEventId != null
            && expectedFavorId != null
            && expectedEventId.equals(returnedEventId)
            && expectedFavorId.equals(returnedFavorId);
    }

    /**
     * Only Long values under the push_version_ prefix are collected, so the token and the opt-in
     * flag are never pruned.
     */
    private static void prunePushVersions(final SharedPreferences preferences) {
        final Map<String, Long> versions = new HashMap<>();
        for (final Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getKey().startsWith("push_version_") && entry.getValue() instanceof Long) {
                versions.put(entry.getKey(), (Long) entry.getValue());
            }
        }
        final List<String> pruneKeys =
            pushVersionKeysToPrune(versions, MAX_PUSH_VERSION_RECORDS);
        if (pruneKeys.isEmpty()) return;
        final SharedPreferences.Editor editor = preferences.edit();
        for (final String key : pruneKeys) editor.remove(key);
        editor.apply();
    }

    /** Returns the keys beyond the maximum with the lowest versions (ties by
     * key), so the stored push-version records stay bounded. */
    static List<String> pushVersionKeysToPrune(
        final Map<String, Long> versions,
        final int maximum
    ) {
        // Example: maximum 2 with versions a=5, b=3, c=5 sorts to b, a, c, and the excess of 1
        // returns [b]; a negative maximum counts as 0.
        final List<String> keysByAge = new ArrayList<>(versions.keySet());
        keysByAge.sort((left, right) -> {
            final int compared = Long.compare(versions.get(left), versions.get(right));
            return compared == 0 ? left.compareTo(right) : compared;
        });
        // The excess is 0 at or under the limit, giving an empty list that prunePushVersions
        // skips.
        final int excess = Math.max(0, keysByAge.size() - Math.max(0, maximum));
        // Copies the sublist so the result does not stay backed by keysByAge.
        return new ArrayList<>(keysByAge.subList(0, excess));
    }

    private void requestRelayReconciliation(final String eventId, final String favorId) {
        // The package restricts the broadcast to this application.
        final Intent sync = new Intent(FenvoLixPushPlugin.ACTION_RELAY_SYNC).setPackage(getPackageName());
        // Null IDs are left out of the broadcast rather than sent as empty extras.
        if (eventId != null) sync.putExtra("eventId", eventId);
        if (favorId != null) sync.putExtra("favorId", favorId);
        sendBroadcast(sync);
    }

    private static long longValue(final String value) {
        if (value == null) return 0;
        try {
            return Long.parseLong(value);
        } catch (final NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Derives a repeatable ID from the absolute value of the string's hash, using 1 in place of 0;
     * equal strings give equal IDs.
     */
    private static int stableId(final String value) {
        return Math.abs(value.hashCode()) == 0 ? 1 : Math.abs(value.hashCode());
    }

    /**
     * Example: stateVersion 10 with expiresAt 9 fails; stateVersion 10, expiresAt 10 and last seen
     * 9 passes; the same push with last seen 10 fails.
     */
    static boolean isFreshPush(
        final long stateVersion,
        final long expiresAt,
        final long latestObservedVersion
    ) {
        // A push needs a positive state version and an expiry not below it.
        if (stateVersion <= 0 || expiresAt < stateVersion) return false;
        // Only versions newer than the last one seen are accepted.
        return stateVersion > latestObservedVersion;
    }
}

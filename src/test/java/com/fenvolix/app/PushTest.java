/*
 * Tests the push path, with `host.token` and `host.push` feeding token updates and data messages.
 * The tests check the token stored in the `fenvolix_fcm` preferences, the notifications seen
 * through the shadow `NotificationManager`, and the `FenvoLixPush.relaySyncRequested` lines
 * emitted to the web layer. The `push` helper derives `stateVersion` and `expiresAt` from one
 * number, so the tests can exercise dropping by version and by expiry, channel choice, opportunity
 * gating, a failing relay check, terminal delivery stops, and pruning of per-favor version
 * records.
 */
package com.fenvolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FCM's token and data messages reaching the messaging service and the web layer's listeners. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final List<String> lines = new ArrayList<>();
    private Host host;
    private NotificationManager notifications;

    @Before
    public void launch() {
        host = new Host(lines::add);
        notifications = host.application.getSystemService(NotificationManager.class);
        // Granted before every test so that notifications can be posted and counted.
        shadowOf(host.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * The preference file the push code writes: the token under `registration_token` and versions
     * under `push_version_<favorId>`.
     */
    private SharedPreferences fcm() {
        return host.application.getSharedPreferences("fenvolix_fcm", Context.MODE_PRIVATE);
    }

    /**
     * `expiresAt` is `version + 60000`, and `extra` is pasted in as raw JSON, so it must begin
     * with a comma. For example, `push("fav-1", 100, "")` sends
     * `{"favorId":"fav-1","stateVersion":"100","expiresAt":"60100"}`.
     */
    private void push(String favorId, long version, String extra) throws Exception {
        host.push(new JSONObject("{\"favorId\":\"" + favorId + "\",\"stateVersion\":\"" + version
            + "\",\"expiresAt\":\"" + (version + 60_000) + "\"" + extra + "}"));
    }

    private int syncs() {
        return (int) lines.stream().filter(line -> line.contains("FenvoLixPush.relaySyncRequested")).count();
    }

    @Test
    public void newTokenIsStoredAndSignalled() {
        host.token("rotated-token");
        assertEquals("rotated-token", fcm().getString("registration_token", null));
        assertTrue(lines.get(lines.size() - 1).contains("\"event\":\"FenvoLixPush.fcmTokenRefreshed\""));
    }

    @Test
    public void enableRegistersAndCachesTheToken() throws Exception {
        // Clearing the file forces `enable` to fetch and store a new token.
        fcm().edit().clear().commit();
        assertTrue(host.call("FenvoLixPush", "enable", "{}").getJSONObject("resolve").getBoolean("registered"));
        String token = fcm().getString("registration_token", null);
        assertNotNull(token);
        assertEquals(token, host.call("FenvoLixPush", "getRegistrationToken", "{}").getJSONObject("resolve").getString("token"));
    }

    @Test
    public void freshPushNotifiesWithDeepLinkAndAsksForSync() throws Exception {
        push("fav-1", 100, ",\"type\":\"mission_accepted\",\"eventId\":\"evt-1\",\"title\":\"Accepted\",\"channelId\":\"fenvolix_important_updates\"");
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("fenvolix_important_updates", shown.getChannelId());
        // The deep link carries `favorId`, `type` and `eventId` as query parameters.
        assertEquals("com.fenvolix.app://callback?favorId=fav-1&type=mission_accepted&eventId=evt-1",
            shadowOf(shown.contentIntent).getSavedIntent().getDataString());
        // The sync request names both the event and the favor.
        assertTrue(lines.get(lines.size() - 1).contains("{\"eventId\":\"evt-1\",\"favorId\":\"fav-1\"}"));
        // The same version again, an older one, and one already expired are all dropped.
        push("fav-1", 100, "");
        push("fav-1", 99, "");
        host.push(new JSONObject("{\"favorId\":\"fav-1\",\"stateVersion\":\"200\",\"expiresAt\":\"150\"}"));
        // None of the three dropped pushes adds a notification or a sync request, so both counts
        // stay at 1.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(1, syncs());
        // An unknown channel falls back to deliveries.
        push("fav-1", 101, ",\"channelId\":\"nope\"");
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void opportunitiesShowOnlyWhenEnabled() throws Exception {
        // Opportunities are off until enabled, so this push shows nothing yet still asks for a
        // sync.
        push("fav-2", 10, ",\"channelId\":\"fenvolix_opportunities\"");
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertEquals(1, syncs());
        host.call("FenvoLixPush", "setOpportunitiesEnabled", "{\"enabled\":true}");
        push("fav-2", 11, ",\"channelId\":\"fenvolix_opportunities\"");
        assertEquals("fenvolix_opportunities", shadowOf(notifications).getAllNotifications().get(0).getChannelId());
    }

    @Test
    public void createdMissionFailingRelayCheckOnlyAsksForSync() throws Exception {
        // The relay check at this URL does not succeed, so nothing is shown.
        push("fav-3", 5, ",\"type\":\"mission_created\",\"eventId\":\"evt-3\",\"validationUrl\":\"http://localhost:1/v1/events/evt-3\"");
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertEquals(1, syncs());
        // The version is recorded even though the push was not shown.
        assertEquals(5, fcm().getLong("push_version_fav-3", 0));
    }

    @Test
    public void terminalPushStopsOnlyTheMatchingDelivery() throws Exception {
        shadowOf(host.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Fine permission lets `start` save a session without a prompt.
        host.call("FenvoLixDelivery", "start", "{\"missionId\":\"fav-4\",\"phase\":\"en_route\",\"relayUrl\":\"https://localhost:1/r\"}");
        // A cancellation for another favor leaves the `fav-4` session in place.
        push("fav-other", 1, ",\"type\":\"mission_cancelled\"");
        assertNotNull(FenvoLixBackgroundService.readSession(host.application));
        push("fav-4", 1, ",\"type\":\"mission_completed\",\"body\":\"Done\"");
        assertNull(FenvoLixBackgroundService.readSession(host.application));
        assertFalse(FenvoLixBackgroundService.isRunning());
        // Both terminal pushes post a notification, so the count is 2.
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void versionRecordsArePrunedPast256() throws Exception {
        // There are 258 distinct favors, each with its own record, and 256 remain afterwards; the
        // two removed ones are the first pushed, which also carry the lowest versions.
        for (int favor = 0; favor < 258; favor++) push("fav-" + favor, 1000 + favor, ",\"channelId\":\"fenvolix_opportunities\"");
        long records = fcm().getAll().keySet().stream().filter(key -> key.startsWith("push_version_")).count();
        assertEquals(256, records);
        assertFalse(fcm().contains("push_version_fav-0"));
        assertFalse(fcm().contains("push_version_fav-1"));
        assertTrue(fcm().contains("push_version_fav-2"));
    }
}

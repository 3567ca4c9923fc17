/*
 * Drives the delivery plugin through `Host` calls against a relay run as a separate Java process.
 * That process is started once for the class, and the first line it prints gives the base address
 * that `start` sends as `relayUrl`. Each later line it prints is collected as a report that the
 * location test parses. Every test gets a fresh `Host`, whose emitted lines land in `lines`, and
 * delivery is stopped after each test so the next one begins with no active session. The tests
 * cover the permission prompt, the one-mission rule, rejected input, fixes reaching the relay,
 * update and stop, and relay-checked `mission_created` pushes.
 */
package com.fenvolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.Service;
import android.location.LocationManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Delivery sessions and their location reports, against the relay stand-in in its own process. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {
    /**
     * Shared by all tests; `startRelay` creates it and `stopRelay` destroys it.
     */
    private static Process relay;
    /**
     * The text of the relay's first output line after the "relay listening on " prefix; `start`
     * and the `mission_created` test build their URLs on it.
     */
    private static String relayBase;
    /**
     * Filled by the daemon reader thread while test threads read its size and last element, so it
     * needs a list that is safe to read during appends.
     */
    private static final List<String> reports = new CopyOnWriteArrayList<>();
    /**
     * Lines the `Host` emits during one test; assertions often inspect only the last one.
     */
    private final List<String> lines = new ArrayList<>();
    private Host host;

    @BeforeClass
    public static void startRelay() throws Exception {
        // Runs the relay class from `target/classes` with the same JVM as the tests and passes the
        // keystore path from a system property. The `evt-live=fav-live` pair is the one the last
        // test expects to pass validation, while `evt-gone` is not listed.
        relay = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", "target/classes",
            "com.fenvolix.standin.RelayStandIn", System.getProperty("relay.keystore"), "0", "evt-live=fav-live").start();
        BufferedReader output = new BufferedReader(new InputStreamReader(relay.getInputStream()));
        // `readLine` blocks until the relay prints its first line; if the process exits first it
        // returns null and `replace` throws, so the whole class fails in setup.
        relayBase = output.readLine().replace("relay listening on ", "");
        // Keeps reading the rest of the relay's output so its pipe does not fill, and records each
        // line as a report.
        Thread reader = new Thread(() -> output.lines().forEach(reports::add));
        // A daemon thread does not keep the JVM alive once the tests end.
        reader.setDaemon(true);
        reader.start();
    }

    @AfterClass
    public static void stopRelay() {
        // Ends the relay, which also ends the output stream the reader thread is draining.
        relay.destroy();
    }

    @Before
    public void launch() {
        // A fresh host per test, so `lines` and the plugin state start empty.
        host = new Host(lines::add);
    }

    @After
    public void stopDelivery() throws Exception {
        // Empty arguments stop whatever session is active; without this, a later `start` would
        // meet the `another_active_delivery` conflict.
        host.call("FenvoLixDelivery", "stop", "{}");
    }

    /**
     * Always phase `en_route`, with the relay's `/v1/locations` path, which is the path the report
     * check looks for.
     */
    private JSONObject start(String missionId) throws Exception {
        return host.call("FenvoLixDelivery", "start",
            "{\"missionId\":\"" + missionId + "\",\"phase\":\"en_route\",\"relayUrl\":\"" + relayBase + "/v1/locations\"}");
    }

    /**
     * The failure message is the whole answer, so a `reject` shows its reason.
     */
    private JSONObject resolved(JSONObject answer) throws Exception {
        assertTrue(String.valueOf(answer), answer.has("resolve"));
        return answer.getJSONObject("resolve");
    }

    @Test
    public void startPromptsThenRunsOneMissionAtATime() throws Exception {
        // A null answer means the call waits on the permission prompt; the result arrives later as
        // an emitted line.
        assertNull(start("m-1"));
        host.answerPermission(true);
        // Once permission is granted, the deferred result is the last line the host emitted.
        assertTrue(lines.get(lines.size() - 1).contains("\"started\":true"));
        Service service = host.service(FenvoLixBackgroundService.class);
        assertNotNull(service);
        assertTrue(FenvoLixBackgroundService.isRunning());
        // The service runs in the foreground, with its notification on the background-service
        // channel.
        assertEquals(FenvoLixNotificationChannels.BACKGROUND_SERVICE, shadowOf(service).getLastForegroundNotification().getChannelId());
        // A second mission while `m-1` is active resolves rather than rejects, reporting `started`
        // false and naming the active mission.
        JSONObject conflict = resolved(start("m-2"));
        assertFalse(conflict.getBoolean("started"));
        assertEquals("another_active_delivery", conflict.getString("reason"));
        assertEquals("m-1", conflict.getString("missionId"));
    }

    @Test
    public void startWithoutPermissionOrLocationServices() throws Exception {
        assertNull(start("m-1"));
        host.answerPermission(false);
        // A denied prompt ends the pending call with `permissionRequired`.
        assertTrue(lines.get(lines.size() - 1).contains("\"permissionRequired\":true"));
        // Location is switched off and coarse permission granted, so the next start skips the
        // prompt and stops on location services instead.
        shadowOf(host.application.getSystemService(LocationManager.class)).setLocationEnabled(false);
        shadowOf(host.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(resolved(start("m-1")).getBoolean("locationServicesRequired"));
        // A refused start saves no session.
        assertNull(FenvoLixBackgroundService.readSession(host.application));
    }

    @Test
    public void badInputIsRejectedWithoutPrompt() throws Exception {
        // Each string breaks one rule of the valid form: a space in the id, the phase `completed`,
        // a phase in the wrong case and separator, an `http` URL, and a URL carrying user info.
        String[] bad = {
            "{\"missionId\":\"m 1\",\"phase\":\"en_route\",\"relayUrl\":\"https://relay.example\"}",
            "{\"missionId\":\"m-1\",\"phase\":\"completed\",\"relayUrl\":\"https://relay.example\"}",
            "{\"missionId\":\"m-1\",\"phase\":\"En-Route\",\"relayUrl\":\"https://relay.example\"}",
            "{\"missionId\":\"m-1\",\"phase\":\"en_route\",\"relayUrl\":\"http://relay.example\"}",
            "{\"missionId\":\"m-1\",\"phase\":\"en_route\",\"relayUrl\":\"https://user@relay.example\"}" };
        for (String arguments : bad) {
            assertTrue(arguments, host.call("FenvoLixDelivery", "start", arguments).has("reject"));
        }
        // Rejection happens before any permission request is made.
        assertNull(shadowOf(host.activity).getLastRequestedPermission());
    }

    @Test
    public void locationFixesReachTheRelay() throws Exception {
        // Fine permission granted up front lets `start` resolve without a prompt.
        shadowOf(host.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        resolved(start("m-7"));
        host.location(52.52, 13.40);
        long lastPublishedAt = 0;
        // Up to 1000 rounds of `pumpFor(10)`, stopping as soon as `getStatus` reports a nonzero
        // `lastPublishedAt`.
        for (int wait = 0; wait < 1000 && lastPublishedAt == 0; wait++) {
            host.pumpFor(10);
            lastPublishedAt = resolved(host.call("FenvoLixDelivery", "getStatus", "{}")).getLong("lastPublishedAt");
        }
        assertTrue(lastPublishedAt > 0);
        // A report line has the form "report … /v1/locations … {json}", and the body is parsed
        // from its first `{`.
        String report = reports.get(reports.size() - 1);
        assertTrue(report, report.startsWith("report ") && report.contains(" /v1/locations "));
        JSONObject body = new JSONObject(report.substring(report.indexOf('{')));
        assertEquals("m-7", body.getString("missionId"));
        assertEquals("en_route", body.getString("phase"));
        assertEquals(52.52, body.getDouble("latitude"), 1e-9);
        // After the phase changes to `arriving`, the next fix must carry the new phase.
        resolved(host.call("FenvoLixDelivery", "update", "{\"missionId\":\"m-7\",\"phase\":\"arriving\"}"));
        // The size is saved so that the loop waits for a new relay line rather than reusing the
        // old one.
        int before = reports.size();
        host.location(52.53, 13.41);
        for (int wait = 0; wait < 1000 && reports.size() == before; wait++) host.pumpFor(10);
        report = reports.get(reports.size() - 1);
        body = new JSONObject(report.substring(report.indexOf('{')));
        assertEquals("arriving", body.getString("phase"));
        assertEquals(52.53, body.getDouble("latitude"), 1e-9);
    }

    @Test
    public void updateAndStopFollowTheSession() throws Exception {
        // Coarse permission is enough for `start` to resolve at once.
        shadowOf(host.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        resolved(start("m-3"));
        // `update` resolves with the new phase and also writes it to the stored session.
        assertEquals("arrived", resolved(host.call("FenvoLixDelivery", "update", "{\"missionId\":\"m-3\",\"phase\":\"arrived\"}")).getString("phase"));
        assertEquals("arrived", FenvoLixBackgroundService.readSession(host.application).phase);
        // A foreign mission id, the phase `expired`, and a stop naming another mission are each
        // rejected while `m-3` stays active.
        assertTrue(host.call("FenvoLixDelivery", "update", "{\"missionId\":\"m-4\",\"phase\":\"arrived\"}").has("reject"));
        assertTrue(host.call("FenvoLixDelivery", "update", "{\"missionId\":\"m-3\",\"phase\":\"expired\"}").has("reject"));
        assertTrue(host.call("FenvoLixDelivery", "stop", "{\"missionId\":\"m-4\"}").has("reject"));
        // A matching stop resolves with a null `missionId`, clears the session and takes the
        // service down.
        JSONObject stopped = resolved(host.call("FenvoLixDelivery", "stop", "{\"missionId\":\"m-3\"}"));
        assertTrue(stopped.isNull("missionId"));
        assertNull(FenvoLixBackgroundService.readSession(host.application));
        assertFalse(FenvoLixBackgroundService.isRunning());
        assertNull(host.service(FenvoLixBackgroundService.class));
    }

    @Test
    public void createdMissionIsShownOnlyWhenTheRelayKnowsIt() throws Exception {
        // Without this permission no notification would be posted, and the counts below would
        // prove nothing.
        shadowOf(host.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager notifications = host.application.getSystemService(NotificationManager.class);
        // The `validationUrl` points at the relay's `/v1/events/` path for `evt-live`.
        host.push(new JSONObject("{\"type\":\"mission_created\",\"favorId\":\"fav-live\",\"eventId\":\"evt-live\",\"stateVersion\":\"3\",\"expiresAt\":\"9\",\"validationUrl\":\""
            + relayBase + "/v1/events/evt-live\"}"));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        host.push(new JSONObject("{\"type\":\"mission_created\",\"favorId\":\"fav-gone\",\"eventId\":\"evt-gone\",\"stateVersion\":\"3\",\"expiresAt\":\"9\",\"validationUrl\":\""
            + relayBase + "/v1/events/evt-gone\"}"));
        // `evt-gone` fails the relay check, so the notification count stays at 1.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // Each push asks for a relay sync whether or not it is shown, giving two lines.
        assertEquals(2, lines.stream().filter(line -> line.contains("relaySyncRequested")).count());
    }
}

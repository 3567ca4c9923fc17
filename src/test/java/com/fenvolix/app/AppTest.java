/*
 * Drives the app as the web layer does, through a Host that starts MainActivity under Robolectric
 * and collects each printed answer and event line in lines. Each test gets a fresh Host from
 * launch. resolve and reject unwrap a call's answer, and chosen unwraps the target of a chooser.
 * Tests arrange Android state through Robolectric shadows, such as granted permissions or a fake
 * mail activity, and then check the resulting intents, notifications, preferences and window
 * colours.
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
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Launch and the plugins that hand off to Android, called as the web layer calls them. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Every JSON line Host prints lands here in order, so a prompt's late answer can be read as
     * the last entry.
     */
    private final List<String> lines = new ArrayList<>();
    private Host host;

    @Before
    public void launch() {
        // Each test gets a fresh activity and bridge and starts with no permissions granted.
        host = new Host(lines::add);
    }

    private JSONObject resolve(String plugin, String method, String arguments) throws Exception {
        JSONObject answer = host.call(plugin, method, arguments);
        // The failure message is the whole answer line, so a rejection's reason shows up when a
        // test expects a resolve.
        assertTrue(String.valueOf(answer), answer.has("resolve"));
        return answer.getJSONObject("resolve");
    }

    private String reject(String plugin, String method, String arguments) throws Exception {
        // This is the reject value from Host's answer line, which the assertions compare as the
        // message text.
        return host.call(plugin, method, arguments).getString("reject");
    }

    private Intent chosen() {
        // Plugins that hand off hand the chooser to Android, so the intent that matters is the
        // EXTRA_INTENT inside it.
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void launchRegistersPluginsChannelsTokenAndTakesTappedLinks() {
        // Every listed plugin must be registered on the bridge once setup finishes.
        for (String name : new String[] { "DeviceIdentity", "LanPeerNetwork", "FenvoLixNavigation", "FenvoLixSystemBars",
                "FenvoLixPush", "FenvoLixAndroid", "FenvoLixDelivery", "FenvoLixShare" }) {
            assertNotNull(name, host.bridge.getPlugin(name));
        }
        // The app has to have created exactly four notification channels by the end of launch.
        assertEquals(4, host.application.getSystemService(NotificationManager.class).getNotificationChannels().size());
        assertNotNull(host.application.getSharedPreferences("fenvolix_fcm", Context.MODE_PRIVATE).getString("registration_token", null));
        Uri link = Uri.parse("com.fenvolix.app://callback?favorId=f1");
        // newIntent delivers a tapped link to an activity that is already running; the activity
        // has to adopt it as its current intent.
        MainActivity relaunched = Robolectric.buildActivity(MainActivity.class).setup().newIntent(new Intent(Intent.ACTION_VIEW, link)).get();
        assertEquals(link, relaunched.getIntent().getData());
    }

    @Test
    public void statusReportsVersionsPermissionsTokenAndBattery() throws Exception {
        JSONObject status = resolve("FenvoLixAndroid", "getStatus", "{}");
        assertEquals("1.0.0", status.getString("appVersion"));
        assertEquals(1, status.getLong("versionCode"));
        // The token is reported as "present", not as its value; launch has already cached one.
        assertEquals("present", status.getString("fcmToken"));
        // A fresh Robolectric app holds neither location permission, so the status starts as
        // denied and moves to approximate on coarse and to precise once fine is also granted.
        assertEquals("denied", status.getString("location"));
        assertEquals("optimized", status.getString("batteryOptimization"));
        shadowOf(host.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("approximate", resolve("FenvoLixAndroid", "getStatus", "{}").getString("location"));
        shadowOf(host.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("precise", resolve("FenvoLixAndroid", "getStatus", "{}").getString("location"));
    }

    @Test
    public void promptsResolveWithTheUsersAnswer() throws Exception {
        // Host.call returns null once a new permission prompt appears before any answer, so the
        // test answers it afterwards and finds the resolve as the last printed line.
        assertNull(host.call("FenvoLixAndroid", "requestNotifications", "{}"));
        host.answerPermission(true);
        assertTrue(lines.get(lines.size() - 1).contains("\"notifications\":\"granted\""));
        assertNull(host.call("FenvoLixAndroid", "requestForegroundLocation", "{}"));
        host.answerPermission(false);
        assertTrue(lines.get(lines.size() - 1).contains("\"location\":\"denied\""));
        // Approximate location already held: no prompt.
        shadowOf(host.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With coarse location already granted, the request resolves at once and call returns the
        // answer directly.
        assertEquals("approximate", resolve("FenvoLixAndroid", "requestForegroundLocation", "{}").getString("location"));
    }

    @Test
    public void settingsScreensOpen() throws Exception {
        resolve("FenvoLixAndroid", "openNotificationSettings", "{}");
        Intent notifications = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        // The notification settings intent names the app's package as an extra, while the details
        // screen carries it as a package: URI.
        assertEquals("com.fenvolix.app", notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        resolve("FenvoLixAndroid", "openBatterySettings", "{}");
        Intent details = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.fenvolix.app", details.getDataString());
    }

    @Test
    public void testNotificationNeedsPermission() throws Exception {
        // Without POST_NOTIFICATIONS the call rejects; once it is granted, notification 4108 is
        // posted on the important-updates channel.
        assertEquals("Notification permission is not granted.", reject("FenvoLixAndroid", "sendTestNotification", "{}"));
        shadowOf(host.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        resolve("FenvoLixAndroid", "sendTestNotification", "{}");
        NotificationManager manager = host.application.getSystemService(NotificationManager.class);
        assertEquals("fenvolix_important_updates", shadowOf(manager).getNotification(4108).getChannelId());
    }

    @Test
    public void navigationOpensGeoOrHttpsFallbackThroughChooser() throws Exception {
        assertTrue(resolve("FenvoLixNavigation", "open", "{\"latitude\":52.52,\"longitude\":13.4,\"label\":\"Gate (B)\"}").getBoolean("opened"));
        // The label is percent-encoded inside the query, so "Gate (B)" becomes Gate%20(B), with
        // the parentheses kept.
        assertEquals("geo:52.52,13.4?q=52.52,13.4(Gate%20(B))", chosen().getDataString());
        resolve("FenvoLixNavigation", "open", "{\"latitude\":1,\"longitude\":2,\"preferDirections\":true,\"fallbackUrl\":\"https://maps.example/d\"}");
        // With preferDirections and an HTTPS fallback, the chooser opens the fallback URL as
        // given.
        assertEquals("https://maps.example/d", chosen().getDataString());
        // An http fallback is refused, and so is a call missing a coordinate, since a latitude
        // alone has no matching handler.
        assertEquals("Navigation fallback must use HTTPS.", reject("FenvoLixNavigation", "open", "{\"fallbackUrl\":\"http://maps.example\"}"));
        assertEquals("No compatible navigation app found.", reject("FenvoLixNavigation", "open", "{\"latitude\":1}"));
    }

    @Test
    public void textEmailAndSmsAreHandedOff() throws Exception {
        resolve("FenvoLixShare", "shareText", "{\"text\":\"On my way\"}");
        assertEquals("On my way", chosen().getStringExtra(Intent.EXTRA_TEXT));
        // Before any activity handles mailto, composeEmail rejects with a message that names an
        // email app.
        assertTrue(reject("FenvoLixShare", "composeEmail", "{\"email\":\"a@b.co\",\"text\":\"Hi\"}").contains("email app"));
        ComponentName mail = new ComponentName("com.example.apps", "com.example.apps.Compose");
        shadowOf(host.application.getPackageManager()).addActivityIfNotPresent(mail);
        for (String scheme : new String[] { "mailto", "smsto" }) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(scheme);
            // One fake activity gets SENDTO filters for both mailto and smsto, so both compose
            // calls can be resolved directly, without a chooser.
            shadowOf(host.application.getPackageManager()).addIntentFilterForActivity(mail, filter);
        }
        resolve("FenvoLixShare", "composeEmail", "{\"email\":\" a@b.co \",\"text\":\"Hi\"}");
        assertEquals("mailto:a%40b.co", shadowOf(host.activity).getNextStartedActivity().getDataString());
        resolve("FenvoLixShare", "composeSms", "{\"phone\":\"+4915112345678\",\"text\":\"Hi\"}");
        assertEquals("Hi", shadowOf(host.activity).getNextStartedActivity().getStringExtra("sms_body"));
        assertTrue(reject("FenvoLixShare", "composeEmail", "{\"email\":\"not-an-address\",\"text\":\"Hi\"}").startsWith("A valid recipient"));
        // "015112345678" lacks the leading + of E.164 and is refused, while "+4915112345678" is
        // accepted; text that is only spaces counts as empty.
        assertTrue(reject("FenvoLixShare", "composeSms", "{\"phone\":\"015112345678\",\"text\":\"Hi\"}").startsWith("An E.164"));
        assertTrue(reject("FenvoLixShare", "shareText", "{\"text\":\"  \"}").startsWith("A concise"));
    }

    @Test
    public void imagesAreSharedThroughTheFileProvider() throws Exception {
        resolve("FenvoLixShare", "shareImage", "{\"base64\":\"/9j/4AAQ\"}");
        Intent jpeg = chosen();
        Uri uri = jpeg.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.fenvolix.app.fileprovider", uri.getAuthority());
        assertTrue((jpeg.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File shared = new File(new File(host.application.getCacheDir(), "delivery-share"), uri.getLastPathSegment());
        // Eight Base64 characters carry six bytes, so the file written under cache/delivery-share
        // is 6 bytes long.
        assertEquals(6, shared.length());
        resolve("FenvoLixShare", "shareImage", "{\"base64\":\"data:image/PNG;base64,iVBORw0K\",\"mimeType\":\"image/jpeg\"}");
        Intent png = chosen();
        // The passed mimeType of image/jpeg does not decide the result: the share is typed
        // image/png and gets a .png name.
        assertEquals("image/png", png.getType());
        assertTrue(png.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath().endsWith(".png"));
        // A cache path is shared by copy; one that climbs out of the cache is refused.
        File photo = new File(host.application.getCacheDir(), "photo.jpg");
        java.nio.file.Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
        resolve("FenvoLixShare", "shareImage", "{\"path\":\"" + photo.getPath() + "\"}");
        chosen();
        File outside = new File(host.application.getFilesDir(), "secret.jpg");
        java.nio.file.Files.write(outside.toPath(), new byte[] { 1 });
        // This path begins inside the cache but climbs into the files directory, so it has to be
        // refused; a gif type is refused too.
        String escape = host.application.getCacheDir() + "/../files/secret.jpg";
        assertTrue(reject("FenvoLixShare", "shareImage", "{\"path\":\"" + escape + "\"}").startsWith("The delivery image could not"));
        assertTrue(reject("FenvoLixShare", "shareImage", "{\"base64\":\"AAAA\",\"mimeType\":\"image/gif\"}").startsWith("The delivery image could not"));
    }

    @Test
    public void systemBarsFollowTheAppearance() throws Exception {
        resolve("FenvoLixSystemBars", "setAppearance", "{\"light\":true}");
        // A light appearance gives the status bar rgb(244, 247, 250), and an empty call leaves the
        // navigation bar black.
        assertEquals(Color.rgb(244, 247, 250), host.activity.getWindow().getStatusBarColor());
        resolve("FenvoLixSystemBars", "setAppearance", "{}");
        assertEquals(Color.BLACK, host.activity.getWindow().getNavigationBarColor());
    }

    @Test
    public void pushSettingsAndCachedToken() throws Exception {
        assertTrue(resolve("FenvoLixPush", "setOpportunitiesEnabled", "{\"enabled\":true}").getBoolean("enabled"));
        assertTrue(host.application.getSharedPreferences("fenvolix_fcm", Context.MODE_PRIVATE).getBoolean("opportunities_enabled", false));
        // With enabled left out, the setting turns off.
        assertFalse(resolve("FenvoLixPush", "setOpportunitiesEnabled", "{}").getBoolean("enabled"));
        String cached = host.application.getSharedPreferences("fenvolix_fcm", Context.MODE_PRIVATE).getString("registration_token", null);
        assertEquals(cached, resolve("FenvoLixPush", "getRegistrationToken", "{}").getString("token"));
        JSONObject mission = resolve("FenvoLixPush", "setBackgroundMissionActive", "{\"active\":true}");
        // This call does not start tracking: it reports not running and says explicit delivery
        // control is needed.
        assertFalse(mission.getBoolean("running"));
        assertTrue(mission.getBoolean("explicitDeliveryControlRequired"));
        // An unknown method rejects with the plugin and method named in the message.
        assertEquals("FenvoLixPush.nope is not implemented on Android.", reject("FenvoLixPush", "nope", "{}"));
    }
}

// The host side of the start and the tests: runs MainActivity under Robolectric and plays
// Android's part (permission answers, FCM deliveries, location fixes, mDNS peers, starting and
// stopping services), printing one JSON line for each call's answer and each plugin event.
package com.fenvolix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.fenvolix.standin.AndroidKeyStoreStandIn;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.google.firebase.messaging.RemoteMessage;

import java.net.InetAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.util.ReflectionHelpers;

public final class Host {
    private static final String SERVICE_TYPE = "_fenvolix._tcp.";
    /** A device's time between two location fixes: the location service asks for one every 10 s at most. */
    private static final Duration BETWEEN_FIXES = Duration.ofSeconds(10);
    private static final String[][] EVENTS = {
        { "FenvoLixPush", "relaySyncRequested" }, { "FenvoLixPush", "fcmTokenRefreshed" },
        { "LanPeerNetwork", "networkReady" }, { "LanPeerNetwork", "networkError" },
        { "LanPeerNetwork", "peerDiscovered" }, { "LanPeerNetwork", "peerConnected" },
        { "LanPeerNetwork", "peerMessage" }, { "LanPeerNetwork", "peerDisconnected" } };

    public final Application application = RuntimeEnvironment.getApplication();
    public final MainActivity activity;
    public final Bridge bridge;
    private final Consumer<String> output;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private ShadowActivity.PermissionsRequest answeredRequest;
    private FenvoLixMessagingService messaging;

    public Host(Consumer<String> output) {
        this.output = output;
        AndroidKeyStoreStandIn.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
        for (String[] event : EVENTS) {
            String name = event[0] + "." + event[1];
            bridge.addListener(event[0], event[1], data -> {
                print(new JSObject().put("event", name).put("data", data));
                if (name.equals("LanPeerNetwork.networkReady")) printAdvertisements();
            });
        }
        pump();
    }

    /** One line from the host: a plugin call, a permission answer, or something Android hands over. */
    public void handle(String line) throws Exception {
        String[] parts = line.trim().split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "": return;
            case "allow": answerPermission(true); return;
            case "deny": answerPermission(false); return;
            case "push": push(new JSONObject(rest)); return;
            case "token": token(rest); return;
            case "peer": peer(new JSONObject(rest)); return;
            case "location":
                String[] position = rest.split("\\s+");
                location(Double.parseDouble(position[0]), Double.parseDouble(position[1]));
                return;
            default:
                String[] target = parts[0].split("\\.", 2);
                if (target.length < 2) throw new IllegalArgumentException("Unknown line: " + line);
                call(target[0], target[1], rest.isEmpty() ? "{}" : rest);
        }
    }

    /** The web layer's call; returns its answer line, or null while a permission prompt waits. */
    public JSONObject call(String plugin, String method, String arguments) throws Exception {
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
        bridge.call(plugin, method, new JSObject(arguments), (resolved, rejected) -> {
            JSObject line = new JSObject().put("call", plugin + "." + method);
            answer.set(rejected == null ? line.put("resolve", resolved) : line.put("reject", rejected));
            print(answer.get());
        });
        long deadline = System.currentTimeMillis() + 10_000;
        while (answer.get() == null && shadowOf(activity).getLastRequestedPermission() == before
                && System.currentTimeMillis() < deadline) {
            pump();
            Thread.sleep(5);
        }
        pump();
        return answer.get();
    }

    /** The user's answer to the pending permission prompt. */
    public void answerPermission(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answeredRequest) throw new IllegalStateException("No permission prompt is pending.");
        answeredRequest = request;
        int[] results = new int[request.requestedPermissions.length];
        if (allow) {
            shadowOf(application).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(application).denyPermissions(request.requestedPermissions);
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // As Android's dispatch does: the activity may prompt again once this answer is in.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        pump();
    }

    /** FCM hands a data message to the messaging service. */
    public void push(JSONObject data) {
        Map<String, String> values = new HashMap<>();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, data.optString(key));
        }
        messaging().onMessageReceived(new RemoteMessage(values, null));
        pump();
    }

    /** FCM hands a new registration token to the messaging service. */
    public void token(String token) {
        messaging().onNewToken(token);
        pump();
    }

    /** The device reports a location fix, once the time between two fixes has passed on its clock. */
    public void location(double latitude, double longitude) {
        shadowOf(Looper.getMainLooper()).idleFor(BETWEEN_FIXES);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(application.getSystemService(LocationManager.class)).simulateLocation(location);
        pump();
    }

    /** mDNS finds and resolves another device's advertisement {attributes..., host, port}. */
    public void peer(JSONObject advertisement) throws Exception {
        NsdServiceInfo found = found(advertisement);
        ShadowNsdManager nsd = shadowOf(application.getSystemService(NsdManager.class));
        for (NsdManager.DiscoveryListener listener : nsd.getDiscoveryListeners(SERVICE_TYPE)) listener.onServiceFound(found);
        NsdServiceInfo resolved = resolved(advertisement);
        for (NsdManager.ResolveListener listener : nsd.getResolveListeners(found)) listener.onServiceResolved(resolved);
        pump();
    }

    /** What mDNS finds of an advertisement: its service name and type. */
    static NsdServiceInfo found(JSONObject advertisement) {
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("FenvoLix-" + advertisement.optString("id"));
        found.setServiceType(SERVICE_TYPE);
        return found;
    }

    /** What resolving it gives: the host, the port, and the other entries as attributes. */
    static NsdServiceInfo resolved(JSONObject advertisement) throws Exception {
        NsdServiceInfo resolved = found(advertisement);
        resolved.setHost(InetAddress.getByName(advertisement.getString("host")));
        resolved.setPort(advertisement.getInt("port"));
        for (Iterator<String> keys = advertisement.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("host") && !key.equals("port")) resolved.setAttribute(key, advertisement.getString(key));
        }
        return resolved;
    }

    /** Runs what is due on the main thread, and starts and stops services as Android would. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(application).getNextStartedService()) != null; ) {
            ServiceController<? extends Service> controller = services.get(started.getComponent().getClassName());
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass(started), started).create();
                services.put(started.getComponent().getClassName(), controller);
            }
            controller.withIntent(started).startCommand(0, 1);
        }
        for (Intent stopped; (stopped = shadowOf(application).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> controller = services.remove(stopped.getComponent().getClassName());
            if (controller != null) controller.destroy();
        }
        services.values().removeIf(controller -> {
            if (!shadowOf(controller.get()).isStoppedBySelf()) return false;
            controller.destroy();
            return true;
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps for a while, so that work on other threads can come back. */
    public void pumpFor(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) pump();
    }

    public Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : controller.get();
    }

    private FenvoLixMessagingService messaging() {
        if (messaging == null) messaging = Robolectric.buildService(FenvoLixMessagingService.class).create().get();
        return messaging;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException error) {
            throw new IllegalStateException(error);
        }
    }

    /** Prints this device's own mDNS advertisements in the form that a peer line takes. */
    private void printAdvertisements() {
        Map<NsdManager.RegistrationListener, NsdServiceInfo> registered =
            ReflectionHelpers.getStaticField(ShadowNsdManager.class, "registeredListeners");
        for (NsdServiceInfo info : registered.values()) {
            JSObject advertisement = new JSObject();
            info.getAttributes().forEach((key, value) -> advertisement.put(key, new String(value, java.nio.charset.StandardCharsets.UTF_8)));
            advertisement.put("host", InetAddress.getLoopbackAddress().getHostAddress()).put("port", info.getPort());
            synchronized (output) {
                output.accept("peer " + advertisement);
            }
        }
    }

    private void print(JSONObject line) {
        synchronized (output) {
            output.accept(line.toString());
        }
    }
}

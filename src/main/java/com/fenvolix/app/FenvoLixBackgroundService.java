/*
 * Shares location for one stored delivery session from a foreground service. requestStart writes
 * the mission, phase and relay URL to SharedPreferences and then starts the service.
 * onStartCommand stops at once when no session is stored; otherwise it shows an ongoing
 * notification and subscribes to GPS and network fixes. Each fix is checked against the session as
 * currently stored, made into a JSON report and POSTed on one background thread, and a 2xx answer
 * for the same mission stamps last_published_at. requestStop clears the store and stops the
 * service, and onDestroy unsubscribes and shuts the thread down.
 */
package com.fenvolix.app;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Foreground location service for one explicitly started delivery. While a session is stored, it
 * POSTs each location fix to the session's relay URL and records when a report was accepted.
 */
public class FenvoLixBackgroundService extends Service {
    private static final String STORE = "fenvolix_delivery";
    private static final int NOTIFICATION_ID = 4109;
    /**
     * Set in onCreate and cleared in onDestroy, so it reports whether a service instance is alive,
     * not whether a session is stored; volatile because isRunning may be called from other
     * threads.
     */
    private static volatile boolean running = false;

    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * A single thread keeps the posts in the order of the fixes and keeps network work off the
     * main looper, where the listener runs.
     */
    private ExecutorService publisher;

    /** The stored delivery session. Times are epoch milliseconds; lastPublishedAt is 0 until a report is accepted. */
    static final class Session {
        /**
         * It is never null here, since readSession treats a missing mission_id as no session;
         * phase can still be null if it was never stored.
         */
        final String missionId;
        final String phase;
        final long startedAt;
        final long lastPublishedAt;

        Session(String missionId, String phase, long startedAt, long lastPublishedAt) {
            this.missionId = missionId;
            this.phase = phase;
            this.startedAt = startedAt;
            this.lastPublishedAt = lastPublishedAt;
        }
    }

    static boolean validMissionId(String missionId) {
        // matches needs the whole string to fit, so "a-1_B" passes, while "", "a b" and a
        // 129-character id fail.
        return missionId != null && missionId.matches("[A-Za-z0-9_-]{1,128}");
    }

    /** An active phase: terminal states end a delivery and cannot be shared as progress. */
    static boolean validPhase(String phase) {
        // For example "en_route" passes, while "Arrived" fails because of its uppercase letter and
        // "completed" fails as a terminal state.
        return phase != null
            && phase.matches("[a-z_]{1,64}")
            && !"completed".equals(phase)
            && !"cancelled".equals(phase)
            && !"expired".equals(phase)
            && !"withdrawn".equals(phase);
    }

    static boolean validRelayUrl(String relayUrl) {
        if (relayUrl == null) return false;
        try {
            URL url = new URL(relayUrl);
            return "https".equalsIgnoreCase(url.getProtocol()) && !url.getHost().isEmpty() && url.getUserInfo() == null;
        } catch (Exception invalid) {
            return false;
        }
    }

    static boolean hasLocationPermission(Context context) {
        // Either approximate or precise permission is enough.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean isSystemLocationEnabled(Context context) {
        LocationManager manager = context.getSystemService(LocationManager.class);
        // A missing location service counts as location switched off.
        return manager != null && LocationManagerCompat.isLocationEnabled(manager);
    }

    static Session readSession(Context context) {
        SharedPreferences store = store(context);
        String missionId = store.getString("mission_id", null);
        if (missionId == null) return null;
        // The two times default to 0 when they were never written.
        return new Session(missionId, store.getString("phase", null), store.getLong("started_at", 0), store.getLong("last_published_at", 0));
    }

    static void requestStart(Context context, String missionId, String phase, String relayUrl) {
        // clear() comes first so a previous mission's relay URL and last_published_at do not carry
        // over, and commit writes synchronously so onStartCommand already sees the new session.
        store(context).edit()
            .clear()
            .putString("mission_id", missionId)
            .putString("phase", phase)
            .putString("relay_url", relayUrl)
            .putLong("started_at", System.currentTimeMillis())
            .commit();
        // A service started this way has to enter the foreground soon, which onStartCommand does.
        ContextCompat.startForegroundService(context, new Intent(context, FenvoLixBackgroundService.class));
    }

    static void requestPhaseUpdate(Context context, String missionId, String phase) {
        // Only the phase is rewritten; publish reads the session again on each fix, so the next
        // report carries the new phase.
        store(context).edit().putString("phase", phase).commit();
    }

    static void requestStop(Context context, String missionId) {
        // Clearing first means that a fix or start arriving before destruction finds no session
        // and stops the service as well.
        store(context).edit().clear().commit();
        context.stopService(new Intent(context, FenvoLixBackgroundService.class));
    }

    static void requestStopIfMatching(Context context, String favorId) {
        Session session = readSession(context);
        // The favor id is compared with the stored mission id; with no session, nothing is
        // stopped.
        if (session != null && session.missionId.equals(favorId)) requestStop(context, favorId);
    }

    static boolean isRunning() {
        return running;
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        publisher = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without a stored session, such as a sticky restart after requestStop, stops at
        // once and is not rescheduled.
        if (readSession(this) == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        FenvoLixNotificationChannels.ensure(this);
        Notification notification = new NotificationCompat.Builder(this, FenvoLixNotificationChannels.BACKGROUND_SERVICE)
            .setSmallIcon(R.drawable.ic_stat_fenvolix)
            .setContentTitle("Active delivery")
            .setContentText("Sharing your location for the active delivery.")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build();
        // The location foreground type matches what the service does while it runs in the
        // foreground.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        // Repeated start commands reuse the existing listener, so fixes are not subscribed twice.
        if (locationListener == null) listenForLocations();
        return START_STICKY;
    }

    private void listenForLocations() {
        locationManager = getSystemService(LocationManager.class);
        locationListener = this::publish;
        try {
            for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
                if (locationManager.getAllProviders().contains(provider)) {
                    // Each available provider reports at most every 10 s and after 10 m of
                    // movement, delivering on the main looper; a missing provider is skipped.
                    locationManager.requestLocationUpdates(provider, 10_000L, 10f, locationListener, Looper.getMainLooper());
                }
            }
        } catch (SecurityException permissionRevoked) {
            // Without location permission the request throws, and the service ends; onDestroy
            // removes any provider already registered.
            stopSelf();
        }
    }

    private void publish(Location location) {
        Session session = readSession(this);
        // The relay URL is read separately because Session does not carry it.
        String relayUrl = store(this).getString("relay_url", null);
        if (session == null || relayUrl == null) {
            stopSelf();
            return;
        }
        try {
            // A report looks like {missionId, phase, latitude, longitude, accuracy in metres,
            // recordedAt as the fix's epoch milliseconds}.
            JSONObject report = new JSONObject()
                .put("missionId", session.missionId)
                .put("phase", session.phase)
                .put("latitude", location.getLatitude())
                .put("longitude", location.getLongitude())
                .put("accuracy", location.getAccuracy())
                .put("recordedAt", location.getTime());
            // The mission id is captured now so that post can check the stored session is still
            // the same mission once the answer arrives.
            publisher.execute(() -> post(relayUrl, session.missionId, report.toString()));
        } catch (Exception ignored) {
            // A fix that cannot be put into a report is skipped; the next one is tried.
        }
    }

    private void post(String relayUrl, String missionId, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(relayUrl).openConnection();
            connection.setRequestMethod("POST");
            // The 4 s connect and read limits bound how long one post can hold the single
            // publishing thread.
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            // Redirects are not followed, so a 3xx answer falls outside 2xx and does not count as
            // accepted.
            connection.setInstanceFollowRedirects(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Reading the status code completes the exchange; a timeout or I/O error throws into
            // the catch below.
            int code = connection.getResponseCode();
            Session session = readSession(this);
            // Only the mission that was reported on gets the time, in case it was stopped meanwhile.
            if (code >= 200 && code < 300 && session != null && session.missionId.equals(missionId)) {
                // The stamp is wall-clock milliseconds at acceptance, not the fix's own time.
                store(this).edit().putLong("last_published_at", System.currentTimeMillis()).commit();
            }
        } catch (Exception ignored) {
            // A failed report is dropped; the next fix tries again.
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        // Unsubscribing stops fixes from reaching publish after destruction.
        if (locationManager != null && locationListener != null) locationManager.removeUpdates(locationListener);
        locationListener = null;
        // shutdown lets queued posts finish but refuses new ones.
        if (publisher != null) publisher.shutdown();
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}

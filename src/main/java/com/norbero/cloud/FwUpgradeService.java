/*
 * Runs each firmware upgrade on its own Upgrade thread. onStartCommand starts one thread per UID;
 * the thread downloads the image from EXTRA_URI into memory, posts it to the camera, then reports
 * the outcome in a toast and stops its start request. The static upgrades map, keyed by UID and
 * locked on itself, is shared by the threads, isUpgrading and stop. A thread removes its entry
 * when it ends, whatever the outcome, and stopping works by interrupting the thread.
 */
package com.norbero.cloud;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Upgrades a camera's firmware on the LAN: it downloads the firmware the cloud offers and posts
 * it to the camera's address (http://<DEV_IP>/firmware, with the device's user and password).
 * One upgrade at a time per camera.
 */
public class FwUpgradeService extends Service {

    private static final String TAG = "FwUpgradeService";
    public static final String EXTRA_UID = "com.norbero.cloud.UID";
    public static final String EXTRA_DEV_NAME = "com.norbero.cloud.DEV_NAME";
    public static final String EXTRA_URI = "com.norbero.cloud.URI";
    public static final String EXTRA_DEV_IP = "com.norbero.cloud.DEV_IP";
    public static final String EXTRA_DEV_USERNAME = "com.norbero.cloud.DEV_USERNAME";
    public static final String EXTRA_DEV_PASSWORD = "com.norbero.cloud.DEV_PASSWORD";

    /**
     * Static so callers can query or stop an upgrade without binding, since onBind returns no
     * binder.
     */
    private static final Map<String, Upgrade> upgrades = new HashMap<>();

    public static boolean isUpgrading(String uid) {
        synchronized (upgrades) {
            return upgrades.containsKey(uid);
        }
    }

    /** Stops the upgrade of that camera, if it has not reached the camera yet. */
    public static void stop(String uid) {
        Upgrade u;
        synchronized (upgrades) {
            u = upgrades.remove(uid);
        }
        if (u != null) {
            // Called outside the lock; the thread only checks the flag between steps, so a POST
            // already under way is not cut short.
            u.interrupt();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getStringExtra(EXTRA_UID) != null) {
            String uid = intent.getStringExtra(EXTRA_UID);
            synchronized (upgrades) {
                // A second start for a UID that is already upgrading is dropped.
                if (!upgrades.containsKey(uid)) {
                    Upgrade u = new Upgrade(intent, startId);
                    upgrades.put(uid, u);
                    u.start();
                }
            }
        }
        // Not restarted after the process is killed, so an upgrade lost that way is not resumed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class Upgrade extends Thread {
        private final Intent intent;
        private final int startId;

        Upgrade(Intent intent, int startId) {
            super("Firmware upgrade " + intent.getStringExtra(EXTRA_UID));
            this.intent = intent;
            this.startId = startId;
        }

        @Override
        public void run() {
            String uid = intent.getStringExtra(EXTRA_UID);
            boolean ok = false;
            try {
                byte[] firmware = download(intent.getStringExtra(EXTRA_URI));
                // A stopped download returns what it has read so far; this check keeps that
                // partial image from being sent.
                if (!isInterrupted()) {
                    ok = upload(firmware);
                }
            } catch (IOException e) {
                Log.w(TAG, uid + ": " + e);
            }
            synchronized (upgrades) {
                upgrades.remove(uid);
            }
            // ok stays false after an interruption or any IOException, so those cases show the
            // error text.
            final String message = intent.getStringExtra(EXTRA_DEV_NAME) + ": "
                    + getString(ok ? R.string.upgrade_fw_done : R.string.upgrade_fw_error);
            // The Toast is made on the main looper; stopSelf(startId) then ends the service only
            // if no later start request is pending.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    stopSelf(startId);
                }
            });
        }

        private byte[] download(String url) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the stream; the loop also ends on interrupt,
                // leaving isInterrupted set for run to see.
                while ((n = in.read(buffer)) >= 0 && !isInterrupted()) {
                    data.write(buffer, 0, n);
                }
                return data.toByteArray();
            } finally {
                conn.disconnect();
            }
        }

        private boolean upload(byte[] firmware) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://" + intent.getStringExtra(EXTRA_DEV_IP) + "/firmware").openConnection();
            try {
                String auth = intent.getStringExtra(EXTRA_DEV_USERNAME) + ":" + intent.getStringExtra(EXTRA_DEV_PASSWORD);
                // Basic authentication of user:password in UTF-8; NO_WRAP keeps line breaks out of
                // the Base64 text, which a header cannot hold.
                conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // Sends a Content-Length equal to the whole image and streams the body instead of
                // buffering it a second time.
                conn.setFixedLengthStreamingMode(firmware.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(firmware);
                }
                // Only HTTP 200 counts as success and any other code gives false; a failed
                // connection throws IOException, which run catches.
                return conn.getResponseCode() == 200;
            } finally {
                conn.disconnect();
            }
        }
    }
}

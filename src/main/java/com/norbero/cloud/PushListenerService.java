/*
 * Turns each cloud push message into a notification, dropping any message that lacks a numeric
 * type or a uid. Any type other than TYPE_INVITATION is first stored in the DB as an alarm of that
 * uid. Tapping the notification opens MainActivity with the uid, the type and the device type as
 * extras.
 */
package com.norbero.cloud;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.norbero.utils.DB;

/**
 * Receives the cloud's push messages: an alarm of a device (type 1, 4, 8 or 64) is counted in the
 * DB, and a shared device (type 100) is announced. Each posts a notification that opens
 * MainActivity on that device.
 */
public class PushListenerService extends GcmListenerService {

    private static final String CHANNEL = "alarms";
    public static final int TYPE_INVITATION = 100;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String uid = data.getString("uid");
        int type;
        try {
            // Integer.parseInt also throws NumberFormatException when type is missing, so such
            // messages are dropped as well.
            type = Integer.parseInt(data.getString("type"));
        } catch (NumberFormatException e) {
            return;
        }
        if (uid == null) {
            return;
        }
        if (type != TYPE_INVITATION) {
            DB db = new DB(this);
            // open() returning null means the DB could not be opened, and the alarm is then not
            // stored; close() runs either way.
            if (db.open() != null) {
                db.addAlarm(uid, type);
            }
            db.close();
        }

        Intent open = new Intent(this, MainActivity.class);
        // With SINGLE_TOP and CLEAR_TOP, a MainActivity already in the task is brought to the top
        // and receives the intent instead of a new instance being made.
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open.putExtra(MainActivity.EXTRA_CALLER_NOTIFICATION, uid);
        open.putExtra(MainActivity.EXTRA_NOTIFICATION_TYPE, type);
        open.putExtra(MainActivity.EXTRA_NOTIFICATION_DEV_TYPE, data.getString("dev_type"));
        // uid.hashCode() + type serves as both request code and notification id, so each device
        // and type pair has one notification; a new one of the same pair replaces it, and
        // FLAG_UPDATE_CURRENT puts the new extras in the intent.
        PendingIntent pending = PendingIntent.getActivity(this, uid.hashCode() + type, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // Channels exist from API 26 on; creating a channel that already exists does not add a
            // second one.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH));
        }
        String message = data.getString("message");
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(type == TYPE_INVITATION ? R.drawable.connection_lan_world : R.drawable.ic_alarm)
                .setContentTitle(getString(type == TYPE_INVITATION ? R.string.invited : R.string.push_alarm))
                .setContentText(message != null ? message : uid)
                .setAutoCancel(true)
                .setContentIntent(pending);
        manager.notify(uid.hashCode() + type, notification.build());
    }
}

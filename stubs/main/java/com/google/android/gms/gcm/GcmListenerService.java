package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for GCM's listener service: a message delivered by the host (an intent with action
 * com.google.android.c2dm.intent.RECEIVE) reaches onMessageReceived with its sender and data.
 */
public abstract class GcmListenerService extends Service {

    public abstract void onMessageReceived(String from, Bundle data);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && GoogleCloudMessaging.INTENT_RECEIVE.equals(intent.getAction())) {
            Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            onMessageReceived(data.getString("from"), data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

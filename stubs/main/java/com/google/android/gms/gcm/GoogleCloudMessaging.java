package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for GCM registration: an app gets a registration id per sender, the same each time it
 * asks. The stand-in host delivers messages for an id to the app that registered it.
 */
public class GoogleCloudMessaging {

    public static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static final Map<String, String> ids = new HashMap<>();
    private static final Map<String, Context> apps = new HashMap<>();

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        synchronized (ids) {
            String key = context.getPackageName() + "/" + senderIds[0];
            String id = ids.get(key);
            if (id == null) {
                ids.put(key, id = "reg-" + UUID.randomUUID());
            }
            apps.put(id, context);
            return id;
        }
    }

    public void close() {
    }

    /** The app that registered the id, for the host that delivers its messages. */
    public static Context registeredApp(String registrationId) {
        synchronized (ids) {
            return apps.get(registrationId);
        }
    }
}

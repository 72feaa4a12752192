package stub;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the GCM host on the phone: a message for a registration id is handed, as a
 * RECEIVE intent, to the listener service of the app that registered the id. Robolectric runs
 * that service as the phone would: on the app's main thread, apart from the sender's request.
 */
public class GcmHost implements CloudServer.Pusher {

    @Override
    public void push(final String registrationId, final Map<String, String> data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliver(registrationId, data);
            }
        });
    }

    private static void deliver(String registrationId, Map<String, String> data) {
        Context app = GoogleCloudMessaging.registeredApp(registrationId);
        if (app == null) {
            return;
        }
        Intent intent = new Intent(GoogleCloudMessaging.INTENT_RECEIVE).setPackage(app.getPackageName());
        intent.putExtra("from", "gcm");
        for (Map.Entry<String, String> e : data.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(intent, 0);
        for (ResolveInfo info : services) {
            try {
                Class<? extends Service> service = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
                Robolectric.buildService(service, intent).create().startCommand(0, 1).destroy();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

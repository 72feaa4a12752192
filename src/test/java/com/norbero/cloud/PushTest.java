package com.norbero.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.norbero.AppTest;
import com.norbero.Helper;
import com.norbero.utils.DB;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class PushTest extends AppTest {

    private static final String GARDEN = "NRBCAM00000000000001";

    private Map<String, String> message(String uid, int type, String devType) {
        Map<String, String> data = new HashMap<>();
        data.put("uid", uid);
        data.put("type", String.valueOf(type));
        data.put("dev_type", devType);
        data.put("message", "Motion in the garden");
        return data;
    }

    @Test
    public void anAlarmPushIsCountedNotifiedAndOpensItsDevice() {
        final MainActivity main = login("mario", "secret1");
        Helper.await("push registration", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cloud.registrations.containsKey("mario");
            }
        });
        assertFalse(app.getSharedPreferences("LoginActivity", 0).getString("regid", "").isEmpty());

        cloud.push("mario", message(GARDEN, 1, "tlc"));
        DB db = new DB(app).open();
        Cursor row = db.select(GARDEN);
        assertTrue(row.moveToNext());
        assertEquals(1, DB.getAlarms(row, 1));
        row.close();
        db.close();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        app.setLastSection(MainActivity.NVR_MINE);
        newIntent(main, open);
        assertEquals(MainActivity.TLC_MINE, app.getLastSection());
        assertEquals(app.getDevices().indexOf(app.getDevice(GARDEN)), main.getIndexToScrollTo(MainActivity.TLC_MINE));
    }

    @Test
    public void aSharePushOpensTheFriendsNvrs() {
        MainActivity main = login("mario", "secret1");
        Helper.await("push registration", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cloud.registrations.containsKey("mario");
            }
        });
        cloud.push("mario", message("NRBNVR00000000000002", PushListenerService.TYPE_INVITATION, "nvr"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        newIntent(main, open);
        assertEquals(MainActivity.NVR_FRIEND, app.getLastSection());
    }
}

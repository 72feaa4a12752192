/*
 * Tests of push messages sent through the stub cloud. After sign-in, the app's registration
 * appears in cloud.registrations and its regid is stored in preferences. cloud.push then delivers
 * a data map to a username. The tests check the alarm count in the DB, the posted notification,
 * and where its content intent leads when handed back to MainActivity.
 */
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
import android.support.v7.app.AppCompatDialog;
import android.widget.EditText;

import com.norbero.AppTest;
import com.norbero.Helper;
import com.norbero.utils.DB;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class PushTest extends AppTest {

    private static final String GARDEN = "NRBCAM00000000000001";

    /**
     * Builds the push's data map; the type is sent as a decimal string, so 1 becomes "1".
     */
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
        awaitRegistration("mario");
        // Registration also leaves a non-empty regid in the LoginActivity preferences.
        assertFalse(app.getSharedPreferences("LoginActivity", 0).getString("regid", "").isEmpty());

        cloud.push("mario", message(GARDEN, 1, "tlc"));
        List<Notification> posted = awaitNotifications();
        DB db = new DB(app).open();
        Cursor row = db.select(GARDEN);
        assertTrue(row.moveToNext());
        // One push of type 1 raises the DB's type-1 alarm count for the device to 1.
        assertEquals(1, DB.getAlarms(row, 1));
        row.close();
        db.close();

        assertEquals(1, posted.size());
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        // The last section is moved elsewhere first, so the next check proves that the intent
        // changed it.
        app.setLastSection(MainActivity.NVR_MINE);
        newIntent(main, open);
        assertEquals(MainActivity.TLC_MINE, app.getLastSection());
        // The device is also marked for scrolling, at its position in the app's device list.
        assertEquals(app.getDevices().indexOf(app.getDevice(GARDEN)), main.getIndexToScrollTo(MainActivity.TLC_MINE));
    }

    private void awaitRegistration(final String username) {
        Helper.await("push registration", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cloud.registrations.containsKey(username);
            }
        });
    }

    /**
     * Polls the shadow NotificationManager until at least one notification has been posted, then
     * returns all of them.
     */
    private List<Notification> awaitNotifications() {
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Helper.await("notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shadowOf(notifications).getAllNotifications().isEmpty();
            }
        });
        return shadowOf(notifications).getAllNotifications();
    }

    @Test
    public void anOwnersInvitationReachesTheInviteesPhoneAndOpensTheFriendsCameras() {
        // Anna's phone, signed in once, holds her registration; then Mario signs in.
        final MainActivity anna = login("anna", "secret2");
        awaitRegistration("anna");
        anna.onOptionsItemSelected(new RoboMenuItem(R.id.action_exit));
        Helper.await("exit", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return anna.isFinishing();
            }
        });
        assertEquals(LoginActivity.class.getName(), shadowOf(anna).getNextStartedActivity().getComponent().getClassName());
        MainActivity main = login("mario", "secret1");
        awaitRegistration("mario");

        rowOf(main, app.getDevice(GARDEN)).findViewById(R.id.button_guests).performClick();
        final GuestsActivity guests = follow(main, GuestsActivity.class);
        guests.onOptionsItemSelected(new RoboMenuItem(R.id.action_invite_guest));
        AppCompatDialog invite = (AppCompatDialog) ShadowDialog.getLatestDialog();
        ((EditText) invite.findViewById(R.id.friendToInvite)).setText("anna");
        invite.findViewById(R.id.buttonInvite).performClick();
        awaitToast(R.string.invite_guest_done);
        // The invitation gives anna permission 4 on GARDEN in the stub.
        assertEquals(4, cloud.devices.get(GARDEN).guests.get("anna").permission);

        // The notification sent to anna's registration is posted on this app even though mario is
        // the one signed in.
        Notification shared = awaitNotifications().get(0);
        assertEquals(app.getString(R.string.invited), shadowOf(shared).getContentTitle().toString());
        newIntent(main, shadowOf(shared.contentIntent).getSavedIntent());
        // Opening the invitation's intent switches to the friends' cameras section.
        assertEquals(MainActivity.TLC_FRIEND, app.getLastSection());
    }
}

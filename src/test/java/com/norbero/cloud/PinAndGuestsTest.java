/*
 * Tests of ChangePinActivity and GuestsActivity: changing a camera's PIN, inserting the PIN of a
 * camera found on the LAN, setting an NVR's port and managing an NVR's guests. Each screen is
 * opened with the device's position in app.getDevices() as EXTRA_CAM_INDEX. Results are then
 * checked on the DeviceSimulator camera, on the stub cloud's devices map and in the local DB.
 */
package com.norbero.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.norbero.AppTest;
import com.norbero.Helper;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Device;
import com.norbero.utils.DB;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stub.DeviceSimulator;

public class PinAndGuestsTest extends AppTest {

    private static final String GARDEN = "NRBCAM00000000000001";
    private static final String OFFICE = "NRBNVR00000000000001";
    private static final String SHOP = "NRBNVR00000000000002";

    /**
     * Sets the target class on the caller's intent so that extras already on it, such as
     * EXTRA_SET_PORT, are kept. indexOf gives -1 for a device that is not in the list.
     */
    private ChangePinActivity pinScreen(CloudDevice device, Intent extras) {
        return open(ChangePinActivity.class, extras.setClass(app, ChangePinActivity.class)
                .putExtra(MainActivity.EXTRA_CAM_INDEX, app.getDevices().indexOf(device)));
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * The poll's label includes the activity's toString, so a timeout names the screen.
     */
    private static void awaitFinish(final Activity a) {
        Helper.await(a + " done", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.isFinishing();
            }
        });
    }

    @Test
    public void thePinIsChangedOnTheCameraAndTheCloud() {
        login("mario", "secret1");
        CloudDevice garden = app.getDevice(GARDEN);
        awaitState(garden, Device.State.READY);
        ChangePinActivity pin = pinScreen(garden, new Intent());
        type(pin, R.id.editTextChangeNewPin, "5555");
        type(pin, R.id.editTextChangeConfirmNewPin, "5556");
        pin.changePassword(null);
        // A confirmation that differs from the new PIN ("5556" against "5555") is flagged on the
        // confirmation field.
        assertNotNull(((EditText) pin.findViewById(R.id.editTextChangeConfirmNewPin)).getError());
        type(pin, R.id.editTextChangeConfirmNewPin, "5555");
        pin.changePassword(null);
        // With matching new PINs but an empty old PIN, the error moves to the old-PIN field.
        assertNotNull(((EditText) pin.findViewById(R.id.editTextChangeOldPin)).getError());
        // Refused before the camera took it, the new PIN is not stored.
        DB db = new DB(app).open();
        Cursor row = db.select(GARDEN);
        assertTrue(row.moveToNext());
        // The DB must still hold the previous PIN after these refusals.
        assertNotEquals("5555", DB.getPasswordLan(row));
        row.close();
        db.close();
        // With the old PIN the camera accepts, the change is written to the simulator and to the
        // stub cloud.
        type(pin, R.id.editTextChangeOldPin, "1234");
        pin.changePassword(null);
        awaitFinish(pin);
        assertEquals("5555", DeviceSimulator.camera(GARDEN).password);
        assertEquals("5555", cloud.devices.get(GARDEN).password);
        // The device reconnects with the new PIN and returns to READY.
        awaitState(garden, Device.State.READY);
    }

    @Test
    public void aMissingPinIsInsertedForADeviceFoundOnTheLan() {
        MainActivity main = loginHome();
        CloudDevice porch = app.getDevice("NRBCAM00000000000004");
        // A camera found on the LAN stays UNAUTHORIZED until a PIN is given.
        assertEquals(Device.State.UNAUTHORIZED, porch.getState());
        rowOf(main, porch).findViewById(R.id.overlay).performClick();
        // Opens the very intent the overlay click started, so the screen gets the insert-mode
        // extras set by MainActivity.
        ChangePinActivity pin = open(ChangePinActivity.class, shadowOf(main).getNextStartedActivity());
        // Insert mode needs only the new PIN; no old PIN or confirmation is typed.
        type(pin, R.id.editTextChangeNewPin, "2468");
        pin.changePassword(null);
        awaitFinish(pin);
        awaitState(app.getDevice("NRBCAM00000000000004"), Device.State.READY);
    }

    @Test
    public void anNvrsPortIsSet() {
        cloud.devices.get(OFFICE).port = 9999;
        login("mario", "secret1");
        CloudDevice office = app.getDevice(OFFICE);
        awaitState(office, Device.State.WRONG_PORT);
        ChangePinActivity pin = pinScreen(office, new Intent().putExtra(ChangePinActivity.EXTRA_SET_PORT, true));
        type(pin, R.id.editTextChangePort, "9000");
        pin.changePassword(null);
        // The port is set on the device object before changePassword returns, while the stub
        // cloud's copy is polled because it arrives later.
        assertEquals(9000, office.getPort());
        awaitState(office, Device.State.READY);
        Helper.await("cloud port", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cloud.devices.get(OFFICE).port == 9000;
            }
        });
    }

    @Test
    public void guestsAreListedInvitedAndGivenChannels() {
        // anna owns SHOP, and mario is its only guest when the list first loads.
        login("anna", "secret2");
        final CloudDevice shop = app.getDevice(SHOP);
        awaitState(shop, Device.State.READY);
        final GuestsActivity guests = open(GuestsActivity.class, new Intent(app, GuestsActivity.class)
                .putExtra(MainActivity.EXTRA_CAM_INDEX, app.getDevices().indexOf(shop)));
        final ListView list = (ListView) guests.findViewById(R.id.listViewGuests);
        Helper.await("guests", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter stays null until the guest list has loaded.
                return list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        });
        assertEquals("mario", ((Guest) list.getAdapter().getItem(0)).username);

        guests.onOptionsItemSelected(new RoboMenuItem(R.id.action_invite_guest));
        final AppCompatDialog invite = (AppCompatDialog) ShadowDialog.getLatestDialog();
        ((EditText) invite.findViewById(R.id.friendToInvite)).setText("nobody");
        invite.findViewById(R.id.buttonInvite).performClick();
        // A username the cloud does not know is refused with a toast, and no guest is added.
        awaitToast(R.string.guest_username_invalid);
        ((EditText) invite.findViewById(R.id.friendToInvite)).setText("luca");
        invite.findViewById(R.id.buttonInvite).performClick();
        Helper.await("new guest", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });
        // A new guest starts with permission 4 in the stub.
        assertEquals(4, cloud.devices.get(SHOP).guests.get("luca").permission);

        // Luca has no channel yet: every switch starts off.
        list.getAdapter().getView(1, null, list).findViewById(R.id.buttonGuestChannels).performClick();
        Helper.await("channels", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The channel dialog is recognised as an AppCompatDialog other than the invite
                // dialog, which is still the latest until the channels load.
                return ShadowDialog.getLatestDialog() != invite && ShadowDialog.getLatestDialog() instanceof AppCompatDialog;
            }
        });
        AppCompatDialog channels = (AppCompatDialog) ShadowDialog.getLatestDialog();
        assertFalse(ShadowToast.showedToast(guests.getString(R.string.toast_connection_error)));
        ListView switches = (ListView) channels.findViewById(R.id.listViewGuestChannels);
        // Each switch stands for one NVR channel, and this NVR has two.
        assertEquals(2, switches.getAdapter().getCount());
        View second = switches.getAdapter().getView(1, null, switches);
        second.findViewById(R.id.switchChannelGuestEnabled).performClick();
        channels.findViewById(R.id.buttonApply).performClick();
        Helper.await("ACL saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Turning on the second switch alone gives an ACL with '1' at index 1 and '0' in
                // all other positions.
                return cloud.devices.get(SHOP).guests.get("luca").acl.equals("0100000000000000");
            }
        });

        // Mario may no longer see the NVR; Luca is removed.
        list.getAdapter().getView(0, null, list).findViewById(R.id.switchGuestEnabled).performClick();
        Helper.await("Mario hidden", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cloud.devices.get(SHOP).guests.get("mario").permission == 2;
            }
        });
        list.getAdapter().getView(1, null, list).findViewById(R.id.buttonGuestRemove).performClick();
        Helper.await("Luca removed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        // Removing Luca drops him both from the adapter and from the stub's guest map.
        assertNull(cloud.devices.get(SHOP).guests.get("luca"));
    }
}

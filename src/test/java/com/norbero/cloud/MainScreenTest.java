/*
 * Tests of MainActivity once a user is signed in: drawer navigation, reload and relogin against
 * changed stub data, exit, deletion, accepting an invitation and the actions behind each row
 * state's overlay. Several tests change the shared cloud stub before or during a session. They
 * then poll with Helper.await until the app shows the change, instead of asserting at once.
 */
package com.norbero.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.norbero.AppTest;
import com.norbero.Helper;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Device;
import com.norbero.nvr.NvrPlayerActivity;
import com.norbero.utils.DB;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import stub.CloudServer;

public class MainScreenTest extends AppTest {

    /**
     * UIDs of devices held in the stub cloud's devices map, looked up in each test with
     * app.getDevice.
     */
    private static final String GARDEN = "NRBCAM00000000000001";
    private static final String GARAGE = "NRBCAM00000000000002";
    private static final String PORCH = "NRBCAM00000000000004";
    private static final String KITCHEN = "NRBCAM00000000000003";
    private static final String OFFICE = "NRBNVR00000000000001";

    /**
     * Idles 100 ms so the dialog is showing, then clicks the given button on the latest
     * AlertDialog. It fails with a NullPointerException if no dialog has been shown.
     */
    private static void confirm(int button) {
        Helper.idle(100);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
    }

    /**
     * The list counts as loaded only when MainActivity is neither waiting nor loading.
     */
    private void awaitLoaded(final MainActivity main) {
        Helper.await("device list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !main.isWaiting() && !main.isLoading();
            }
        });
    }

    @Test
    public void theDrawerLeadsToEachSectionAndToTheMosaic() {
        MainActivity main = login("mario", "secret1");
        select(main, R.id.navigation_item_friends);
        // Choosing a drawer item also records that section as the app's last section.
        assertEquals(MainActivity.TLC_FRIEND, app.getLastSection());
        assertEquals("Friends' cameras", main.getSupportActionBar().getTitle());
        View kitchen = rowOf(main, app.getDevice(KITCHEN));
        // In the friends' section, a pending invitation shows the invited text on the row's
        // overlay.
        assertEquals(main.getString(R.string.invited), ((android.widget.TextView) kitchen.findViewById(R.id.overlay)).getText());
        select(main, R.id.navigation_item_my_nvr);
        assertTrue(rowOf(main, app.getDevice(OFFICE)).findViewById(R.id.firstLine) != null);
        select(main, R.id.navigation_item_mosaic);
        // The mosaic item does not switch sections; it starts NvrPlayerActivity.
        assertEquals(NvrPlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reloadAndReloginReadTheCloudAgain() {
        final MainActivity main = login("mario", "secret1");
        cloud.devices.get(GARDEN).name = "Front door";
        main.actionReload();
        awaitLoaded(main);
        // Cleared loading flags alone do not prove that the new name arrived, so the name is
        // polled as well.
        Helper.await("new name", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getDevice(GARDEN) != null && app.getDevice(GARDEN).getName().equals("Front door");
            }
        });
        cloud.devices.get(GARAGE).name = "Shed";
        // The header's connection view asks for confirmation, and the positive button starts a
        // relogin.
        main.findViewById(R.id.drawerHeaderConnection).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        // A list load queued while the relogin runs.
        shadowOf(Looper.getMainLooper()).idle();
        // Running the main looper first lets the relogin start, so this load is requested while it
        // is still in progress. The test passes only if the data read after relogin still arrives.
        main.loadLists();
        Helper.await("relogin", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getDevice(GARAGE) != null && app.getDevice(GARAGE).getName().equals("Shed");
            }
        });
    }

    @Test
    public void exitGoesBackToTheLoginScreen() {
        final MainActivity main = login("mario", "secret1");
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_exit));
        Helper.await("exit", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.isFinishing();
            }
        });
        // Exit finishes MainActivity, starts LoginActivity and leaves the app with no devices.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, app.getDevices().size());
    }

    @Test
    public void aDeviceIsDeletedFromTheCloudAndTheDb() {
        // The cloud's PIN no longer matches the one the camera answers to, so GARAGE ends in
        // WRONG_PASSWORD and its row offers the delete button overlayX.
        cloud.devices.get(GARAGE).password = "0000";
        MainActivity main = login("mario", "secret1");
        CloudDevice garage = app.getDevice(GARAGE);
        awaitState(garage, Device.State.WRONG_PASSWORD);
        rowOf(main, garage).findViewById(R.id.overlayX).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        Helper.await("deletion", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getDevice(GARAGE) == null;
            }
        });
        // Deleting in the cloud clears the device's owner in the stub.
        assertNull(cloud.devices.get(GARAGE).owner);
        // The device found on the LAN alone, which the change renews, stays drawn.
        awaitState(app.getDevice(PORCH), Device.State.UNAUTHORIZED);
        assertNotNull(rowOf(main, app.getDevice(PORCH)).findViewById(R.id.firstLine));
        DB db = new DB(app).open();
        // The local DB row for the device is gone as well.
        assertFalse(db.select(GARAGE).moveToNext());
        db.close();
    }

    @Test
    public void anInvitationIsAccepted() {
        final MainActivity main = login("mario", "secret1");
        select(main, R.id.navigation_item_friends);
        rowOf(main, app.getDevice(KITCHEN)).findViewById(R.id.overlay).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        Helper.await("kitchen shared", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                CloudDevice kitchen = app.getDevice(KITCHEN);
                return kitchen != null && kitchen.getState() == Device.State.READY;
            }
        });
        // After acceptance, the stub records permission 3 for mario on KITCHEN.
        assertEquals(3, cloud.devices.get(KITCHEN).guests.get("mario").permission);
    }

    @Test
    public void errorsShowTheirCodeAndPinOrPortProblemsOpenTheirScreen() {
        // A device added to the stub cloud for this test only, which the app is expected to show
        // in ERROR with the can-not-find-device message.
        CloudServer.Device ghost = new CloudServer.Device();
        ghost.uid = "NRBCAM99999999999999";
        ghost.owner = "mario";
        ghost.password = "1234";
        ghost.name = "Ghost";
        ghost.description = ghost.position = "";
        ghost.type = "tlc";
        ghost.appLite = 1;
        cloud.devices.put(ghost.uid, ghost);
        // A mismatched PIN on GARAGE and a wrong port on OFFICE make each reach its own state in
        // the same session.
        cloud.devices.get(GARAGE).password = "0000";
        cloud.devices.get(OFFICE).port = 9999;
        // The try/finally removes the ghost device from the shared stub even when an assertion
        // fails.
        try {
            MainActivity main = login("mario", "secret1");
            awaitState(app.getDevice(ghost.uid), Device.State.ERROR);
            rowOf(main, app.getDevice(ghost.uid)).findViewById(R.id.overlayI).performClick();
            String info = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
            // The message is passed as the assertion text so that a failure shows what the dialog
            // said.
            assertTrue(info, info.contains(main.getString(R.string.IOTC_ER_CAN_NOT_FIND_DEVICE)));

            awaitState(app.getDevice(GARAGE), Device.State.WRONG_PASSWORD);
            rowOf(main, app.getDevice(GARAGE)).findViewById(R.id.overlay).performClick();
            Intent pin = shadowOf(main).getNextStartedActivity();
            assertEquals(ChangePinActivity.class.getName(), pin.getComponent().getClassName());
            // From WRONG_PASSWORD, the overlay opens ChangePinActivity in insert mode rather than
            // change mode.
            assertTrue(pin.getBooleanExtra(ChangePinActivity.EXTRA_NOT_CHANGE_BUT_INSERT, false));

            awaitState(app.getDevice(OFFICE), Device.State.WRONG_PORT);
            select(main, R.id.navigation_item_my_nvr);
            rowOf(main, app.getDevice(OFFICE)).findViewById(R.id.overlay).performClick();
            // From WRONG_PORT, the same screen opens in port mode.
            assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra(ChangePinActivity.EXTRA_SET_PORT, false));
        } finally {
            cloud.devices.remove(ghost.uid);
        }
    }
}

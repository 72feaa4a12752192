/*
 * Walks the add-a-camera flow against the device simulator and the cloud server. A UID is checked
 * when its field loses focus, the info screen takes a name, and the Wi-Fi screen picks one of the
 * networks the camera reports; the test then inspects the cloud's record and the simulated
 * camera's settings. Other tests fill the UID from a QR scan or a LAN search, and reach the Wi-Fi
 * screen's two error dialogs: an access point that cannot be joined and a wrong PIN. Checks and
 * replies come back asynchronously, so each step waits on the main looper before the next.
 */
package com.norbero.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.norbero.AppTest;
import com.norbero.Helper;
import com.norbero.cloudsdk.Device;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stub.DeviceSimulator;

public class AddDeviceTest extends AppTest {

    /**
     * Twenty characters; the tests expect this camera to be free to add, unlike the ...01 and
     * ...02 cameras the logged-in user already has.
     */
    private static final String PORCH = "NRBCAM00000000000004";

    private AddDeviceActivity addScreen(MainActivity main) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_camera));
        return follow(main, AddDeviceActivity.class);
    }

    /** Types the UID and leaves the field, which has the cloud check it. */
    private static void enterUid(final AddDeviceActivity add, String uid) {
        EditText field = (EditText) add.findViewById(R.id.editTextNewCamUid);
        field.setText(uid);
        // setText does not move focus, so the focus-loss listener is called by hand to start the
        // check, and the idle lets the reply come back.
        field.getOnFocusChangeListener().onFocusChange(field, false);
        Helper.idle(500);
    }

    @Test
    public void aCameraIsAddedWithItsUidPinNameAndWifi() {
        MainActivity main = login("mario", "secret1");
        final AddDeviceActivity add = addScreen(main);
        // One character short at 19, so the field must show an error without accepting the UID.
        enterUid(add, PORCH.substring(1));
        assertNotNull(((EditText) add.findViewById(R.id.editTextNewCamUid)).getError());
        enterUid(add, PORCH);
        awaitToast(R.string.toast_UID_ok);
        ((EditText) add.findViewById(R.id.editTextNewCamPin)).setText("2468");
        // A UID typed after the check, while the field keeps the focus, is checked before it is sent.
        final EditText uid = (EditText) add.findViewById(R.id.editTextNewCamUid);
        // ...01 already belongs to this user, so the check run by goOn must answer
        // toast_UID_owned_by_me and keep the screen open.
        uid.setText("NRBCAM00000000000001");
        add.goOn(null);
        Helper.await("check of the new UID", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return uid.getError() != null && uid.getError().toString().equals(add.getString(R.string.toast_UID_owned_by_me));
            }
        });
        assertFalse(add.isFinishing());
        // Clears the toasts shown so far, so the earlier toast_UID_ok is not among them when the
        // next one is awaited.
        ShadowToast.reset();
        enterUid(add, PORCH);
        awaitToast(R.string.toast_UID_ok);
        add.goOn(null);
        Helper.await("info screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return add.isFinishing();
            }
        });
        // The add screen finishes as it moves on, so the info screen is taken from what it
        // started.
        final AddDeviceInfoActivity info = follow(add, AddDeviceInfoActivity.class);
        ((EditText) info.findViewById(R.id.editTextNewCamName)).setText("Porch");
        info.goOn(null);
        Helper.await("Wi-Fi screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The info screen does not finish, so only a newly started activity shows that it
                // has moved on.
                return shadowOf(info).peekNextStartedActivity() != null;
            }
        });
        final AddDeviceWiFiActivity wifi = follow(info, AddDeviceWiFiActivity.class);
        Helper.await("camera's networks", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The save button being enabled is the sign that the camera's networks have loaded
                // into the spinner.
                return wifi.findViewById(R.id.buttonAddNewCamSave).isEnabled();
            }
        });
        Spinner ssids = (Spinner) wifi.findViewById(R.id.spinnerWifiSsid);
        // The phone's network is expected preselected; choosing spinner position 2 must then be
        // stored on the camera as wifiSelected 1, one lower.
        assertEquals("HomeNet", ssids.getSelectedItem());
        ssids.setSelection(2, false);
        ((EditText) wifi.findViewById(R.id.editTextWifiPassword)).setText("neighbourpass");
        wifi.save(null);
        Helper.await("saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(wifi).peekNextStartedActivity() != null;
            }
        });
        assertEquals(1, DeviceSimulator.camera(PORCH).settingsValue("wifiSelected"));
        assertEquals("mario", cloud.devices.get(PORCH).owner);
        assertEquals("Porch", cloud.devices.get(PORCH).name);
        // The new camera must then come up READY in the app.
        awaitState(app.getDevice(PORCH), Device.State.READY);
    }

    @Test
    public void theQrScannerFillsTheUid() {
        AddDeviceActivity add = addScreen(login("mario", "secret1"));
        // The scan goes to a ZXing intent; its result is faked with SCAN_RESULT and must land in
        // the UID field.
        add.readQr(null);
        Intent scan = shadowOf(add).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(add).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", PORCH));
        assertEquals(PORCH, ((EditText) add.findViewById(R.id.editTextNewCamUid)).getText().toString());
    }

    @Test
    public void theLanSearchListsTheLanDevicesToAddOrSetUp() {
        AddDeviceActivity add = addScreen(login("mario", "secret1"));
        add.searchLan(null);
        Intent search = shadowOf(add).getNextStartedActivity();
        final AddDeviceFoundActivity found = open(AddDeviceFoundActivity.class, search);
        final ListView list = (ListView) found.findViewById(R.id.listViewCamFound);
        Helper.await("LAN devices", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list fills asynchronously, so the adapter may still be null; three devices
                // are expected on the LAN.
                return list.getAdapter() != null && list.getAdapter().getCount() == 3;
            }
        });
        // The camera's row is found by its UID rather than assumed at a fixed position.
        int porch = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((FoundCamera) list.getAdapter().getItem(i)).getUID().equals(PORCH)) {
                porch = i;
            }
        }
        View row = list.getAdapter().getView(porch, null, list);
        // Forced visible before the click, so that the row's modify action starts the Wi-Fi
        // screen.
        row.findViewById(R.id.buttonFoundModifyCam).setVisibility(View.VISIBLE);
        row.findViewById(R.id.buttonFoundModifyCam).performClick();
        assertEquals(AddDeviceWiFiActivity.class.getName(), shadowOf(found).getNextStartedActivity().getComponent().getClassName());
        // The add action instead ends the search screen with a result, which is handed back by
        // hand; the add screen must fill the UID and hide the LAN search button.
        row.findViewById(R.id.imageButtonFoundAddCam).performClick();
        assertTrue(found.isFinishing());
        shadowOf(add).receiveResult(search, Activity.RESULT_OK, shadowOf(found).getResultIntent());
        assertEquals(PORCH, ((EditText) add.findViewById(R.id.editTextNewCamUid)).getText().toString());
        assertEquals(View.GONE, add.findViewById(R.id.buttonSearchLan).getVisibility());
    }

    @Test
    public void aCameraAccessPointThatCannotBeJoinedOffersARetry() {
        login("mario", "secret1");
        awaitState(app.getDevice("NRBCAM00000000000001"), Device.State.READY);
        // The WifiManager's addNetwork now fails, so the camera's own access point, requested by
        // EXTRA_INSERT_CAM_IN_HOST_AP, cannot be joined.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setAddNetworkFailure();
        final AddDeviceWiFiActivity wifi = open(AddDeviceWiFiActivity.class, new Intent(app, AddDeviceWiFiActivity.class)
                .putExtra(AddDeviceActivity.EXTRA_INSERT_CAM_UID, "NRBCAM00000000000001")
                .putExtra(AddDeviceActivity.EXTRA_INSERT_CAM_IN_HOST_AP, true));
        awaitDialog(R.string.connection_error_retry);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Helper.idle(100);
        assertTrue(wifi.isFinishing());
    }

    @Test
    public void aWrongPinFoundDuringWifiSetupOffersToCorrectIt() {
        // The cloud's PIN for ...02 is changed so that it no longer matches, and the app must show
        // that camera as WRONG_PASSWORD.
        cloud.devices.get("NRBCAM00000000000002").password = "0000";
        login("mario", "secret1");
        awaitState(app.getDevice("NRBCAM00000000000002"), Device.State.WRONG_PASSWORD);
        final AddDeviceWiFiActivity wifi = open(AddDeviceWiFiActivity.class, new Intent(app, AddDeviceWiFiActivity.class)
                .putExtra(AddDeviceActivity.EXTRA_INSERT_CAM_UID, "NRBCAM00000000000002"));
        awaitDialog(R.string.wrong_password_correct);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Helper.idle(100);
        assertEquals(ChangePinActivity.class.getName(), shadowOf(wifi).getNextStartedActivity().getComponent().getClassName());
    }
}

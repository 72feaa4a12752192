/*
 * Shows and edits the settings of one camera or NVR, chosen by its index in the application's
 * device list, and saves changes to the local database, the device object and the cloud web
 * service. onCreate finds the device and fills the fields from the device and the database. It
 * then hides or disables controls by device type, ownership, connection mode and app flavour. For
 * devices on the web database, loadNotificationMode fetches the push and email switch states and a
 * firmware link in the background; applySimplifiedSettings later compares against those loaded
 * values, sends only what changed and then finishes. Deletion, device info and firmware upgrade
 * each run behind their own dialog, and the background tasks show and dismiss the shared progress
 * dialog.
 */
package com.norbero.cloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norbero.cloudsdk.Camera;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Device;
import com.norbero.cloudsdk.Nvr;
import com.norbero.net.WebCloudClient;
import com.norbero.utils.DB;
import com.norbero.utils.Utils;

/**
 * Activity that is also the listener for camera info requests: info passes itself to getDevInfo,
 * and the reply arrives in onInfoReady.
 */
public class SimplifiedSettingsActivity extends AppCompatActivity implements Device.DeviceInfoListener {

    private Spinner spinnerNotificationMode;
    private Spinner spinnerDefaultStream;
    private TextView textViewUID;
    private EditText editTextName;
    private EditText editTextDesc;
    private EditText editTextPosition;
    private Button buttonChangePassword;
    private Button buttonOpenWebInterface;
    private Button buttonUpgradeFw;
    private Button deleteDevice;
    private SwitchCompat switchPush;
    private SwitchCompat switchEmail;

    /**
     * Switch states as loaded from the server; applySimplifiedSettings sends a switch only when
     * its current state differs from these, so an untouched switch causes no request.
     */
    private boolean pushPreviousValue;
    private boolean emailPreviousValue;

    /**
     * Index into the application's device list; it is also passed to ChangePinActivity and
     * SettingsActivity so they open the same device.
     */
    private int devIndex;
    private CloudDevice device;
    private boolean isNvr;
    private MyApplication myApp;
    /**
     * Holds this instance so anonymous listeners and AsyncTasks can use the activity as a Context.
     */
    private SimplifiedSettingsActivity activity;

    /**
     * Shared by the info popup and the firmware confirmation, so onPause can dismiss whichever one
     * was shown last.
     */
    private AlertDialog info;
    private AlertDialog confirmDeletionDialog;

    /**
     * Non-cancelable progress dialog shown around each background task and dismissed when the task
     * ends.
     */
    private ProgressDialog dialog;
    private ActionBar actionBar;
    /**
     * Firmware download link found by loadNotificationMode; it stays null when no check ran or no
     * link came back, which keeps the upgrade button hidden.
     */
    private String newFwUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simplified_settings);
        Utils.lockScreenRotation(this);

        // A missing extra gives -1, which falls back to the index last stored in the application,
        // so a launch without the extra reopens the same device.
        devIndex = getIntent().getIntExtra(MainActivity.EXTRA_CAM_INDEX, -1);
        myApp = (MyApplication) getApplication();
        activity = this;

        if (devIndex < 0)
            devIndex = myApp.getLastIndex();

        device = myApp.getDevice(devIndex);
        // An index that maps to no device ends the activity before any view is touched, since
        // everything below reads the device.
        if (device == null) {
            finish();
            return;
        }

        // Stored so that a later launch without the extra resumes on this device.
        myApp.setLastIndex(devIndex);
        isNvr = device instanceof Nvr;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.title_simplified_settings_activity));
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (isNvr) {
            actionBar.setSubtitle(device.getName() + " - " + getString(R.string.nvr));
        } else {
            actionBar.setSubtitle(device.getName() + " - " + getString(R.string.camera));
        }

        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.please_wait));

        textViewUID = (TextView) findViewById(R.id.textViewSimplifiedSettingsUID);
        textViewUID.setText(getString(R.string.uid)+": "+device.getUID());

        editTextName = (EditText) findViewById(R.id.editTextSimplifiedSettingsCamName);
        editTextName.setText(device.getName());

        editTextDesc = (EditText) findViewById(R.id.editTextSimplifiedSettingsCamDescription);
        editTextDesc.setText(device.getDescription());

        editTextPosition = (EditText) findViewById(R.id.editTextSimplifiedSettingsCamPosition);
        editTextPosition.setText(device.getPosition());

        spinnerNotificationMode = Utils.initSpinner(this, R.id.spinnerNotification, R.array.notification_mode_array);

        if (isNvr) {
            spinnerNotificationMode.setVisibility(View.GONE);
            findViewById(R.id.textViewSpinnerNotification).setVisibility(View.GONE);
        } else {
            Utils.updateSpinner(spinnerNotificationMode, ((Camera)device).getNotificationMode(),true);

            // In the lite flavour the listener returns true for every touch, so the spinner never
            // opens; lifting the finger shows the prompt to buy the full app instead.
            if (myApp.getFlavour() == MyApplication.AppFlavour.NORBERO_CLOUD_LITE) {
                spinnerNotificationMode.setOnTouchListener(new View.OnTouchListener(){

                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if(event.getAction() == MotionEvent.ACTION_UP){
                            MyApplication.showAlertBuyFull(activity);
                        }
                        return true;
                    }
                });
            }
        }

        // NVRs and cameras offer different stream lists, and applySimplifiedSettings maps the
        // chosen position differently for each.
        if (isNvr)
            spinnerDefaultStream = Utils.initSpinner(this, R.id.spinnerDefaultStream, R.array.nvr_streams);
        else
            spinnerDefaultStream = Utils.initSpinner(this, R.id.spinnerDefaultStream, R.array.streams);
        // The default stream is read by UID. With no row it stays 0, and a negative stored value
        // is replaced by the type default: 2 for an NVR, 0 for a camera. The camera's 0 maps to
        // stream 3 in applySimplifiedSettings.
        DB db = new DB(myApp).open();
        Cursor cursor = db.select(device.getUID());
        int defaultStream = 0;
        if (cursor.moveToNext())
            defaultStream = DB.getDefaultStream(cursor);

        if (defaultStream < 0)
            defaultStream = (isNvr) ? 2 : 0;
        Utils.updateSpinner(spinnerDefaultStream, defaultStream,true);
        cursor.close();
        db.close();

        buttonChangePassword = (Button) this.findViewById(R.id.buttonChangePassword);
        buttonChangePassword.setEnabled(false);

        buttonOpenWebInterface = (Button) this.findViewById(R.id.buttonAdvancedLocal);
        buttonUpgradeFw = (Button) this.findViewById(R.id.buttonUpgradeFw);

        deleteDevice = (Button) this.findViewById(R.id.buttonDeleteDevice);

        if (isNvr)
            deleteDevice.setText(getString(R.string.nvr_delete));

        // Only the owner may change the password. The text fields are editable only when the owned
        // device is on the web database or the app is offline, which are the two paths
        // applySimplifiedSettings uses to save them.
        if (device.isMine()) {
            buttonChangePassword.setEnabled(true);

            if (device.isOnWebDb() || myApp.isOffline()) { // allow changes
                editTextName.setEnabled(true);
                editTextDesc.setEnabled(true);
                editTextPosition.setEnabled(true);
            }
        }

        // The local web page button is kept only for LAN mode, and the comparison ignores case.
        if (!device.getMode().equalsIgnoreCase("Lan")) {
            buttonOpenWebInterface.setVisibility(View.GONE);
        }

        switchPush = (SwitchCompat) findViewById(R.id.switchPush);
        switchEmail = (SwitchCompat) findViewById(R.id.switchEmail);

        // Server-side switch states and the firmware check are loaded only for devices registered
        // on the web database.
        if (device.isOnWebDb()) {
            loadNotificationMode();
        }

        // NVRs lose the camera-only controls. This runs after the ownership block, so an NVR's
        // password button ends up hidden even when it was enabled above.
        if (isNvr) {
            buttonChangePassword.setVisibility(View.GONE);
            buttonOpenWebInterface.setVisibility(View.GONE);
            switchPush.setVisibility(View.GONE);
            findViewById(R.id.textViewSwitchPush).setVisibility(View.GONE);
            switchEmail.setVisibility(View.GONE);
            findViewById(R.id.textViewSwitchEmail).setVisibility(View.GONE);
            findViewById(R.id.buttonAdvanced).setVisibility(View.GONE);
            findViewById(R.id.dividerSimplifiedSettings2).setVisibility(View.GONE);
        }

        // This flavour hides the notification and default-stream controls for every device type.
        if (myApp.getFlavour() == MyApplication.AppFlavour.BITRONVIDEO_CLOUD) {
            spinnerNotificationMode.setVisibility(View.GONE);
            findViewById(R.id.textViewSpinnerNotification).setVisibility(View.GONE);
            switchPush.setVisibility(View.GONE);
            findViewById(R.id.textViewSwitchPush).setVisibility(View.GONE);
            switchEmail.setVisibility(View.GONE);
            findViewById(R.id.textViewSwitchEmail).setVisibility(View.GONE);
            findViewById(R.id.dividerSimplifiedSettings2).setVisibility(View.GONE);
            spinnerDefaultStream.setVisibility(View.GONE);
            findViewById(R.id.textViewDefaultStream).setVisibility(View.GONE);
            findViewById(R.id.dividerSimplifiedSettings3).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing here keeps the last info or firmware dialog from staying attached to an
        // activity that is leaving the foreground.
        if (info != null)
            info.dismiss();
    }

    /**
     * Fetches the notification switches and a firmware link off the UI thread while the progress
     * dialog blocks input; it relies on the views and the dialog that onCreate sets up.
     */
    public void loadNotificationMode() {
        dialog.show();
        new AsyncTask<Void, Integer, int[]>() {
            @Override
            protected int[] doInBackground(Void... params) {
                try {
                    WebCloudClient httpsClient = myApp.getHttpsClient();
                    int[] notificationStatus = null;
                    // For the flavour tested here nothing is fetched, so null is returned and the
                    // result handling below skips the switches.
                    if (myApp.getFlavour() != MyApplication.AppFlavour.BITRONVIDEO_CLOUD) {
                        notificationStatus = httpsClient.cloudGetNotificationStatus(device.getUID());
                        if (device instanceof Camera) {
                            int currentFw = ((Camera)device).getFirmware();
                            // A firmware value of 0 skips the upgrade check. newFwUrl is written
                            // here on the worker thread and read in onPostExecute, which AsyncTask
                            // runs after this method returns.
                            if (currentFw != 0) {
                                newFwUrl = httpsClient.cloudCheckFw(device.getUID(), currentFw);
                            }
                        }
                    }

                    return notificationStatus;
                } catch (Exception e) {
                    return null;
                }

            }

            @Override
            protected void onPostExecute(int[] notificationStatus) {
                if (dialog!=null)
                    dialog.dismiss();

                if (myApp.getFlavour() != MyApplication.AppFlavour.BITRONVIDEO_CLOUD) {
                    // The reply must hold at least two values: index 0 is push and index 1 is
                    // email, each on only when it equals 1. For example, {1, 0} checks push and
                    // clears email.
                    if (notificationStatus != null && notificationStatus.length >= 2) {
                        switchPush.setEnabled(true);
                        switchEmail.setEnabled(true);

                        switchPush.setChecked(notificationStatus[0] == 1);
                        switchEmail.setChecked(notificationStatus[1] == 1);

                        // Baselines for the change check in applySimplifiedSettings.
                        pushPreviousValue = switchPush.isChecked();
                        emailPreviousValue = switchEmail.isChecked();

                    } else {
                        // After a failed load both switches are disabled, which also stops
                        // applySimplifiedSettings from sending them.
                        switchPush.setEnabled(false);
                        switchEmail.setEnabled(false);

                        Toast.makeText(myApp, getString(R.string.toast_connection_error), Toast.LENGTH_LONG).show();
                    }

                    // The listeners are attached after setChecked above, so loading the server
                    // values does not trigger the lite-flavour prompt.
                    switchPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
                            if (myApp.getFlavour() == MyApplication.AppFlavour.NORBERO_CLOUD_LITE) {
                                MyApplication.showAlertBuyFull(activity);
                                switchPush.toggle();
                            }
                        }
                    });

                    switchEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
                            if (myApp.getFlavour() == MyApplication.AppFlavour.NORBERO_CLOUD_LITE) {
                                MyApplication.showAlertBuyFull(activity);
                                switchEmail.toggle();
                            }
                        }
                    });
                }

                // A link means new firmware exists. If an upgrade for this UID is already running,
                // the button offers to stop it; otherwise a toast announces the update.
                if (newFwUrl != null) {
                    if (FwUpgradeService.isUpgrading(device.getUID())) {
                        buttonUpgradeFw.setText(getString(R.string.upgrade_firmware_button_stop));
                    } else {
                        Toast.makeText(activity, getString(R.string.upgrade_new_fw_avail), Toast.LENGTH_LONG).show();
                    }
                    buttonUpgradeFw.setVisibility(View.VISIBLE);
                } else {
                    buttonUpgradeFw.setVisibility(View.GONE);
                }
            }
        }.execute();
    }

    @Override
    public void onInfoReady(String UID, String name, String description, String position, String model, String vendor, String version, int totalSpace, int freeSpace) {
        if (dialog != null)
            dialog.dismiss();

        info = new AlertDialog.Builder(this).create();
        info.setTitle(name);

        String message = "UID: " + UID + "\n"
                + getString(R.string.camera_description) + ": " + description + "\n"
                + getString(R.string.camera_position) + ": " + position + "\n"
                + getString(R.string.camera_model) + ": " + model + "\n"
                + getString(R.string.camera_vendor)+": "+vendor+"\n"
                + getString(R.string.camera_version)+": "+version+"\n"
                + getString(R.string.camera_sd)+": " + freeSpace + "/" + totalSpace;

        // The IP line is left out entirely in the lite flavour. Otherwise the stored IP is shown
        // for LAN or P2P mode, and any other mode reads as unknown.
        if (myApp.getFlavour() != MyApplication.AppFlavour.NORBERO_CLOUD_LITE) {
            if (device.isLan() || "P2P".equals(device.getMode())) {
                message += "\nIP: " + device.getIp();
            } else {
                message += "\nIP: " + getString(R.string.unknown);
            }
        }
        info.setMessage(message);
        info.show();
    }

    public void info(View v) {
        // NVRs are described from fields already held on the device object; cameras are queried
        // asynchronously and answer through onInfoReady.
        if (isNvr) {
            info = new AlertDialog.Builder(this).create();
            info.setTitle(device.getName());
            String message = "UID: " + device.getUID() + "\n"
                    + getString(R.string.camera_description) + ": " + device.getDescription() + "\n"
                    + getString(R.string.camera_position) + ": " + device.getPosition() + "\n"
                    + getString(R.string.camera_model) + ": " + device.getModel() + "\n"
                    + getString(R.string.camera_version) + ": " + device.getVersion();

            if (myApp.getFlavour() != MyApplication.AppFlavour.NORBERO_CLOUD_LITE) {
                if (device.isLan() || "P2P".equals(device.getMode())) {
                    message += "\nIP: " + device.getIp();
                } else {
                    message += "\nIP: " + getString(R.string.unknown);
                }
            }
            info.setMessage(message);
            info.show();
        } else {
            // The progress dialog stays up until onInfoReady closes it.
            dialog.show();
            ((Camera) device).getDevInfo(this);
        }
    }

    public void changePin(View v) {
        Intent i = new Intent(this, ChangePinActivity.class);
        i.putExtra(MainActivity.EXTRA_CAM_INDEX, devIndex);
        startActivity(i);
    }

    public void advancedSettings(View v) {
        ((Camera)device).destroySettings();
        Intent i = new Intent(this, SettingsActivity.class);
        i.putExtra(MainActivity.EXTRA_CAM_INDEX, devIndex);
        startActivity(i);
    }

    public void openCameraWebInterface(View v) {
        // The lite flavour gets the purchase prompt. Otherwise only LAN devices with a known IP
        // open the browser: one flavour uses the bare address, the others append a settings path
        // from resources.
        if (myApp.getFlavour() == MyApplication.AppFlavour.NORBERO_CLOUD_LITE) {
            MyApplication.showAlertBuyFull(this);
        } else if (device.getMode().equalsIgnoreCase("Lan")) {
            String ip = device.getIp();
            if (ip != null) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                if (myApp.getFlavour() == MyApplication.AppFlavour.BITRONVIDEO_CLOUD) {
                    i.setData(Uri.parse("http://" + ip));
                } else {
                    i.setData(Uri.parse("http://" + ip + this.getString(R.string.camera_settings_path)));
                }
                startActivity(i);
            }
        }
    }

    /**
     * Asks for confirmation, then removes the device from the cloud. On success it stops the
     * device, drops it from the app list and the local database, and closes the activity.
     */
    public void deleteDevice(View v) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                confirmDeletionDialog.dismiss();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    dialog.show();
                    new AsyncTask<Void, Integer, Integer>() {
                        @Override
                        protected Integer doInBackground(Void... params) {
                            // res starts at 0, so a device not on the web database skips the
                            // server call and is removed locally at once.
                            int res = 0;

                            if (device.isOnWebDb()) {
                                try {
                                    WebCloudClient httpsClient = myApp.getHttpsClient();
                                    res = httpsClient.cloudRemoveCamera(device.getUID());
                                } catch (Exception e) {
                                    res = WebCloudClient.CONNECTION_ERROR;
                                }
                            }
                            return res;
                        }

                        @Override
                        protected void onPostExecute(Integer returnCode) {
                            dialog.dismiss();
                            // CONNECTION_ERROR and -2 report a connection problem, -1 reports a
                            // server error and 0 means success. Any other code only closes the
                            // progress dialog and leaves the device in place.
                            switch (returnCode) {
                                case WebCloudClient.CONNECTION_ERROR:
                                case -2:
                                    Toast.makeText(myApp, getString(R.string.toast_connection_error), Toast.LENGTH_LONG).show();
                                    break;
                                case -1:
                                    Toast.makeText(myApp, getString(R.string.toast_server_generic_error), Toast.LENGTH_LONG).show();
                                    break;
                                case 0:
                                    // The device is stopped and exited before it leaves the list.
                                    // Its UID is read from the same object afterwards to delete
                                    // its database row.
                                    device.stop();
                                    device.exit();
                                    myApp.removeDevice(devIndex);
                                    DB db = new DB(activity).open();
                                    db.deleteDevice(device.getUID());
                                    db.close();

                                    finish();
                                    break;
                            }
                        }
                    }.execute();

                }
            }

        };

        // Both buttons share one listener; only the positive button proceeds, and the neutral one
        // just dismisses the dialog.
        confirmDeletionDialog = new AlertDialog.Builder(this).create();

        confirmDeletionDialog.setCancelable(true);
        if (isNvr) {
            confirmDeletionDialog.setMessage(getString(R.string.confirm_delete_nvr));
        } else {
            confirmDeletionDialog.setMessage(getString(R.string.confirm_delete_cam));
        }
        confirmDeletionDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dialog_OK), dialogClickListener);
        confirmDeletionDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.dialog_cancel), dialogClickListener);
        confirmDeletionDialog.show();
    }

    /**
     * Saves every edit in one background pass, then always finishes the activity, even when an
     * error toast is shown.
     */
    public void applySimplifiedSettings(View v) {
        dialog.show();

        // View state is copied into finals on the UI thread, because Android views must not be
        // read from the worker thread.
        final int spinnerNotificationModeSelectedItemPosition = spinnerNotificationMode.getSelectedItemPosition();
        final int spinnerDefaultStreamSelectedItemPosition = spinnerDefaultStream.getSelectedItemPosition();
        final boolean switchPushEnabled = switchPush.isEnabled();
        final boolean switchPushChecked = switchPush.isChecked();
        final boolean switchEmailEnabled = switchEmail.isEnabled();
        final boolean switchEmailChecked = switchEmail.isChecked();

        final String editTextNameString = editTextName.getText().toString();
        final String editTextDescString = editTextDesc.getText().toString();
        final String editTextPositionString = editTextPosition.getText().toString();
        new AsyncTask<String, Integer, String>() {

            @Override
            protected String doInBackground(String... params) {
                DB db = new DB(myApp).open();
                db.setDefaultStream(device.getUID(), spinnerDefaultStreamSelectedItemPosition);

                // Camera streams run from 3, the highest and the list's first entry, down to 1.
                for (int i = 0; i< device.getChannels(); i++) {
                    // Worked mapping: camera position 0 sends stream 3 and position 2 sends 1,
                    // while an NVR sends its position unchanged to every channel.
                    device.changeStream(i, isNvr ? spinnerDefaultStreamSelectedItemPosition : 3 - spinnerDefaultStreamSelectedItemPosition, null);
                }

                db.close();

                // The notification mode goes to the application before any network call, so it is
                // applied even if a later request fails.
                myApp.changeNotificationMode(device.getUID(), spinnerNotificationModeSelectedItemPosition);

                try {
                    // A switch that is still disabled is never sent. A non-zero reply returns at
                    // once, so the later switch and the text fields are not attempted.
                    if (switchPushEnabled) {
                        if (switchPushChecked != pushPreviousValue) {
                            int ret = myApp.getHttpsClient().cloudUpdateNotificationStatus(device.getUID(), "0x01", switchPushChecked?1:0);
                            if (ret != 0) {
                                return getString(R.string.toast_connection_error);
                            }
                        }
                    }

                    if (switchEmailEnabled) {
                        if (switchEmailChecked != emailPreviousValue) {
                            int ret = myApp.getHttpsClient().cloudUpdateNotificationStatus(device.getUID(),"0x02", switchEmailChecked?1:0);
                            if (ret != 0) {
                                return getString(R.string.toast_connection_error);
                            }
                        }
                    }

                } catch (Exception e) {
                    return getString(R.string.toast_connection_error);
                }

                // Text edits are saved only for the owner's device. Offline, each changed field is
                // set on the device and in the database without a server call; online, a field
                // changes locally only when the server call returns true.
                if (device.isMine()) {
                    try {
                        db = new DB(myApp).open();

                        if (!editTextNameString.equals(device.getName())) {
                            if (myApp.isOffline() || myApp.getHttpsClient().cloudUpdateCamOrThrow(device.getUID(), "0x12", editTextNameString)) {
                                device.setName(editTextNameString);
                                db.setName(device.getUID(), editTextNameString);
                            }
                        }

                        if (!editTextDescString.equals(device.getDescription())) {
                            if (myApp.isOffline() || myApp.getHttpsClient().cloudUpdateCamOrThrow(device.getUID(), "0x14", editTextDescString)) {
                                device.setDescription(editTextDescString);
                                db.setDescription(device.getUID(), editTextDescString);
                            }
                        }
                        if (!editTextPositionString.equals(device.getPosition())) {
                            if (myApp.isOffline() || myApp.getHttpsClient().cloudUpdateCamOrThrow(device.getUID(), "0x13", editTextPositionString)) {
                                device.setPosition(editTextPositionString);
                                db.setPosition(device.getUID(), editTextPositionString);
                            }
                        }
                    } catch (Exception e) {
                        return getString(R.string.toast_connection_error);
                    } finally {
                        db.close();
                    }

                }
                return null;
            }

            @Override
            protected void onPostExecute(String message) {
                if (message != null) {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
                // The camera's notification mode is set even after an error message, from the
                // spinner read again on the UI thread.
                if (device instanceof Camera)
                    ((Camera)device).setNotificationMode(spinnerNotificationMode.getSelectedItemPosition());
                done();
            }
        }.execute();
    }

    /**
     * A firmware upgrade needs the device to be LAN both by isLan and by mode. A running upgrade
     * is stopped; otherwise a confirmation starts FwUpgradeService with the link from
     * loadNotificationMode and the device's address and credentials.
     */
    public void upgradeFw(View v) {
        if (device.isLan() && device.getMode().equalsIgnoreCase("Lan")) {
            if (FwUpgradeService.isUpgrading(device.getUID())) {
                FwUpgradeService.stop(device.getUID());
                buttonUpgradeFw.setText(getString(R.string.upgrade_firmware_button));
                // The button stays disabled after a stop or a start, so it cannot be pressed again
                // during this visit.
                buttonUpgradeFw.setEnabled(false);
            } else {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent fwUpIntent = new Intent(activity, FwUpgradeService.class);
                            fwUpIntent.putExtra(FwUpgradeService.EXTRA_UID, device.getUID());
                            fwUpIntent.putExtra(FwUpgradeService.EXTRA_DEV_NAME, device.getName());
                            fwUpIntent.putExtra(FwUpgradeService.EXTRA_URI, newFwUrl);

                            fwUpIntent.putExtra(FwUpgradeService.EXTRA_DEV_IP, device.getIp());
                            // The username is fixed, and the password comes from the device
                            // object.
                            fwUpIntent.putExtra(FwUpgradeService.EXTRA_DEV_USERNAME, "admin");
                            fwUpIntent.putExtra(FwUpgradeService.EXTRA_DEV_PASSWORD, device.getPassword());
                            startService(fwUpIntent);
                            buttonUpgradeFw.setEnabled(false);
                        }
                        dialog.dismiss();
                    }
                };
                info = new AlertDialog.Builder(this).create();
                info.setCancelable(true);
                info.setMessage(getString(R.string.upgrade_firmware_warn));
                info.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dialog_OK), dialogClickListener);
                info.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.dialog_cancel), dialogClickListener);
                info.show();
            }
        } else {
            Toast.makeText(this, getString(R.string.upgrade_fw_lan_only), Toast.LENGTH_LONG).show();
        }
    }

    @Deprecated
    public static boolean setOnWeb(String UID, String code, String value, WebCloudClient httpsClient) throws Exception {
        boolean retVal;

        switch (httpsClient.cloudUpdateCam(UID, code, value)) {
            case -1:
                retVal = false;
                break;
            case -2:
            case WebCloudClient.CONNECTION_ERROR:
                throw new Exception();
            default:
                retVal = true;
                break;
        }

        return retVal;
    }

    public void done() {
        // Closes the progress dialog before finishing, so it is not left attached to a finishing
        // window.
        dialog.dismiss();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow enabled in onCreate just finishes, returning to the activity that started
        // this one.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

/*
 * Lets the user set or change a device's PIN, insert a new device with its type, name, position
 * and description, or set only an NVR port. onCreate picks the device from the intent extras and
 * sets the `justInsert`, `setPort` and `change` flags, which decide which fields are shown.
 * `changePassword` is the form action and follows the same flags. It either asks the device to
 * change its PIN, with the result arriving in `onSuccess` or `onError`, or stores the PIN and
 * device record itself. Cloud updates run in background tasks, and every completed path returns to
 * MainActivity.
 */
package com.norbero.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Device;
import com.norbero.cloudsdk.Nvr;
import com.norbero.utils.Utils;

public class ChangePinActivity extends AppCompatActivity implements DialogInterface.OnClickListener, CloudDevice.DeviceOperationListener {

    /**
     * When true, the screen asks only for a new PIN plus type and details, instead of old, new and
     * confirmed PINs.
     */
    public final static String EXTRA_NOT_CHANGE_BUT_INSERT = "it.csp.urmetplayer.NOT_CHANGE_BUT_INSERT";
    /**
     * When true, the port field replaces the PIN fields. Outside insertion, submitting saves only
     * the port.
     */
    public final static String EXTRA_SET_PORT = "it.csp.urmetplayer.SET_PORT";

    /**
     * Stays -1 when the intent gives no index. Then the device is looked up by UID, and the
     * insertion path in `changePassword` is taken.
     */
    private int camIndex;
    private MyApplication myApp;
    private Activity activity;
    private ProgressDialog waitDialog;
    private CloudDevice device;
    private EditText oldPin;
    private EditText newPin;
    private EditText confirmNewPin;
    private EditText newPort;
    private EditText editName;
    private EditText editDescription;
    private EditText editPosition;

    private Spinner spinnerDevType;

    /**
     * Dialog shown by `onError`. This activity is also its button listener.
     */
    private AlertDialog changeResult;
    private boolean isNvr;

    private boolean justInsert;
    private boolean setPort;

    private boolean change; // indica se cambiare il pin della telecamera nel DVR oppure inserirla solamente
    private ActionBar actionBar;

    /**
     * Everything after the null-device check assumes `device` is set. If no device is found, the
     * activity closes before any view is bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pin);

        Utils.lockScreenRotation(this);

        final Intent intent = getIntent();
        camIndex = intent.getIntExtra(MainActivity.EXTRA_CAM_INDEX, -1);
        justInsert = intent.getBooleanExtra(EXTRA_NOT_CHANGE_BUT_INSERT, false);
        setPort = intent.getBooleanExtra(EXTRA_SET_PORT, false);
        activity = this;

        myApp = (MyApplication) getApplication();


        // With a negative index, the UID extra is used. An empty UID means the device added most
        // recently, at `getLastIndex`.
        if (camIndex < 0) {
            final String devUid = intent.getStringExtra(AddDeviceActivity.EXTRA_INSERT_CAM_UID);
            if (devUid.equals("")) {
                device = myApp.getDevice(myApp.getLastIndex());
            } else {
                device = myApp.getDevice(devUid);
            }
        } else {
            device = myApp.getDevice(camIndex);
        }
        if (device == null) {
            finish();
            return;
        }

        isNvr = device instanceof Nvr;


        oldPin = (EditText) findViewById(R.id.editTextChangeOldPin);
        newPin = (EditText) findViewById(R.id.editTextChangeNewPin);
        confirmNewPin = (EditText) findViewById(R.id.editTextChangeConfirmNewPin);
        newPort = (EditText) findViewById(R.id.editTextChangePort);
        editName = (EditText) findViewById(R.id.editTextCamName);
        editPosition = (EditText) findViewById(R.id.editTextCamPosition);
        editDescription = (EditText) findViewById(R.id.editTextCamDescription);

        // A name equal to the UID is treated as no name, so the field starts empty rather than
        // showing the UID twice.
        editName.setText(!TextUtils.equals(device.getName(), device.getUID()) ? device.getName() : "");
        editPosition.setText(device.getPosition());
        editDescription.setText(device.getDescription());

        // se e' stata inserita con password errata esiste solamente il nuovo PIN
        if (device.getState() == Device.State.WRONG_PASSWORD) {
            oldPin.setVisibility(View.GONE);
            change = false;
        }
        // se è stata inserita a mano in LAN e non è pronta non serve il vecchio PIN
        else if (device.isLan() && !device.isOnWebDb() && device.getState() != Device.State.READY) {
            oldPin.setVisibility(View.GONE);
            change = false;
        } else
            change = true;


        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        // The later call wins, so the up arrow is shown. `onOptionsItemSelected` handles it by
        // finishing.
        actionBar.setDisplayHomeAsUpEnabled(true);

        if (isNvr)
            actionBar.setSubtitle(device.getName() + " - " + getString(R.string.nvr));
        else
            actionBar.setSubtitle(device.getName() + " - " + getString(R.string.camera));


        // Spinner position 0 is camera and 1 is NVR. `changePassword` maps them to "tlc" and
        // "nvr", and the device type is mapped back the same way below.
        String[] spinnerArr = new String[]{
                getString(R.string.camera),
                getString(R.string.nvr)
        };
        spinnerDevType = Utils.initSpinner(this, R.id.spinnerDevType, spinnerArr);

        if (setPort) {
            // Only in port mode does the port field follow the spinner. Choosing NVR (position 1)
            // shows it, and camera hides it.
            spinnerDevType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (pos == 1)
                        newPort.setVisibility(View.VISIBLE);
                    else
                        newPort.setVisibility(View.GONE);
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        Utils.updateSpinner(spinnerDevType, device.getDeviceType().equals("nvr") ? 1 : 0, true);

        // in inserimento si chiede solo il nuovo PIN e si mostrano tipo, nome, posizione e descrizione
        if (justInsert) {
            actionBar.setTitle(R.string.title_change_pin_activity_insert);

            newPin.setHint(R.string.pin_insert);
            confirmNewPin.setVisibility(View.GONE);
            // Pointing the confirm field at the new PIN field makes the match check in
            // `changePassword` compare a field with itself. For example, "1234" against "1234"
            // always passes, so insertion needs no confirmation.
            confirmNewPin = newPin;
            findViewById(R.id.textViewDevType).setVisibility(View.VISIBLE);
            spinnerDevType.setVisibility(View.VISIBLE);
            editName.setEnabled(true);
            editName.setVisibility(View.VISIBLE);
            editPosition.setEnabled(true);
            editPosition.setVisibility(View.VISIBLE);
            editDescription.setEnabled(true);
            editDescription.setVisibility(View.VISIBLE);
        }
        else if (setPort) {
            oldPin.setVisibility(View.GONE);
            newPin.setVisibility(View.GONE);
            confirmNewPin.setVisibility(View.GONE);
            newPort.setVisibility(View.VISIBLE);
        }

        // Not cancelable, so the user cannot leave while a device or cloud call is pending. Each
        // path dismisses it itself.
        waitDialog = new ProgressDialog(this);
        waitDialog.setCancelable(false);
        waitDialog.setMessage(getString(R.string.please_wait));

    }


    /**
     * Button handler for the form; `view` is not used. Port mode runs first and, outside
     * insertion, returns. The PIN steps then follow: in change mode they ask the device, otherwise
     * they store the PIN and, for an insertion, the record.
     */
    public void changePassword(final View view) {

        if (setPort) {
            final String portString = newPort.getText().toString();
            try {
                // `parseInt` runs before `addDevice`, so text like "80a" throws before anything is
                // stored. The PIN argument is null here, and the port is the parsed number.
                myApp.addDevice(device.getUID(), spinnerDevType.getSelectedItemPosition() == 0 ? "tlc" : "nvr", null, Integer.parseInt(portString),
                        editName.getText().toString(), editDescription.getText().toString(), editPosition.getText().toString(),
                        device.isAuthorized(), device.isMine(), device.isInvited(), device.getAcl(), null, null, device.isInAppLite());
                myApp.commit();
            } catch (NumberFormatException ex) {
                // Only port-only mode shows the field, so only there is the port refused and
                // nothing sent. Insertion hides it and goes on.
                if (!justInsert) {
                    Utils.checkEditTextServerPort(this, newPort);
                    return;
                }
            }


            // Runs whether or not the port was stored. Outside insertion, the activity finishes
            // without waiting for it. The toast uses the application context so it can still
            // appear after the activity is gone.
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... voids) {

                    try {
                        if (!myApp.isOffline())
                            myApp.getHttpsClient().cloudUpdateCamOrThrow(device.getUID(), "0x15", portString);
                    } catch (Exception ex) {
                        return false;
                    }
                    return true;
                }

                protected void onPostExecute(Boolean sent) {

                    if (!sent) {
                        Toast.makeText(myApp, getString(R.string.toast_connection_error), Toast.LENGTH_LONG).show();
                    }
                }

            }.execute();


            // The wait dialog is shown and dismissed in the same UI step around `miniReload`.
            if (!justInsert) {
                waitDialog.show();
                device.miniReload();
                waitDialog.dismiss();
                finish();
                return;
            }


        }

        // Mismatched entries only mark the confirm field. No format check or device call follows
        // until both fields agree.
        if (!newPin.getText().toString().equals(confirmNewPin.getText().toString())) {
            confirmNewPin.setError(Html.fromHtml("<font color='red'>" + getString(R.string.pin_repeat_wrong) + "</font>"));
        } else if (Utils.checkEditTextPin(this, newPin)) {

            if (change) {
                if (Utils.checkEditText(this, oldPin) && Utils.checkEditText(this, newPin) && Utils.checkEditText(this, confirmNewPin)) {
                    // `device.changePassword` reports back through this activity's `onSuccess` or
                    // `onError`. The wait dialog stays up until one of them runs.
                    waitDialog.show();
                    device.changePassword(oldPin.getText().toString(), newPin.getText().toString(), this);
                }
            } else {
                // A PIN only set here is stored for the UID as soon as its format is accepted. A
                // changed one is stored by onSuccess, once the device took it.
                myApp.savePasswordForDevice(device.getUID(), newPin.getText().toString());
                device.setPassword(newPin.getText().toString());

                // A device known to the cloud and opened by index needs no new record. It goes
                // straight to `onSuccess`, which saves the PIN again and pushes it to the cloud.
                if ((!device.isLan() || device.isOnWebDb()) && camIndex != -1) {

                    onSuccess();

                } else {
                    // The field texts are read here on the UI thread so the background task below
                    // can use them.
                    final String nameStr = editName.getText().toString();
                    final String descStr = editDescription.getText().toString();
                    final String posStr = editPosition.getText().toString();
                    Toast.makeText(this, getString(R.string.pin_change_success), Toast.LENGTH_SHORT).show();
                    waitDialog.show();
                    device.miniReload();

                    // Stores the device with the new PIN and a null port, and the last flag set to
                    // true. `commit` then persists the list.
                    myApp.addDevice(device.getUID(), spinnerDevType.getSelectedItemPosition() == 0 ? "tlc" : "nvr",
                            newPin.getText().toString(),
                            null, editName.getText().toString(), editDescription.getText().toString(),
                            editPosition.getText().toString(), device.isAuthorized(), device.isMine(), device.isInvited(), device.getAcl(), null, null, true);
                    myApp.commit();


                    // Offline, or already in the cloud, there is nothing to register, so the
                    // screen returns to MainActivity at once.
                    if (myApp.isOffline() || device.isOnWebDb()) {
                        waitDialog.dismiss();
                        final Intent intentMain = new Intent(activity, MainActivity.class);
                        intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intentMain);
                        finish();
                    } else {

                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... voids) {

                                try {
                                    // A result of zero or more marks the device as in the cloud. A
                                    // negative result or an exception leaves the flag unchanged,
                                    // and MainActivity is opened either way.
                                    int result = myApp.getHttpsClient().cloudNewCam(device.getUID(), device.getPassword(),
                                            "" + device.getPort(), nameStr, descStr, posStr);
                                    if (result >= 0)
                                        device.setOnWebDb(true);

                                } catch (Exception ex) {
                                }
                                return null;
                            }

                            protected void onPostExecute(Void voids) {
                                waitDialog.dismiss();
                                final Intent intentMain = new Intent(activity, MainActivity.class);
                                intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intentMain);
                                finish();
                            }

                        }.execute();
                    }
                }
            }
        }
    }


    /**
     * Called by the device after a successful `changePassword`, or directly from `changePassword`
     * for cloud devices. It saves the PIN and pushes it to the cloud in the background, then on
     * the UI thread reloads, stores the device record and returns to MainActivity.
     */
    @Override
    public void onSuccess() {
        Toast.makeText(this, getString(R.string.pin_change_success), Toast.LENGTH_SHORT).show();

        waitDialog.show();

        // The text is captured before the task starts, so the background thread never reads the
        // view.
        final String newPinString = newPin.getText().toString();

        new AsyncTask<String, Integer, Boolean>() {

            @Override
            protected Boolean doInBackground(String... strings) {

                try {
                    myApp.savePasswordForDevice(device.getUID(), newPinString);
                    if (!myApp.isOffline())
                        myApp.getHttpsClient().cloudUpdateCamOrThrow(device.getUID(), "0x11", device.getPassword());
                } catch (Exception e) {
                    // A failure in either the local save or the cloud update ends up here. The
                    // next step only reports it as a connection error and still updates the local
                    // record.
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean sent) {
                if (!sent) {
                    Toast.makeText(myApp, getString(R.string.toast_connection_error), Toast.LENGTH_LONG).show();
                }

                device.miniReload();

                waitDialog.dismiss();
                myApp.addDevice(device.getUID(), spinnerDevType.getSelectedItemPosition() == 0 ? "tlc" : "nvr",
                        newPinString,
                        null, editName.getText().toString(), editDescription.getText().toString(),
                        editPosition.getText().toString(), device.isAuthorized(), device.isMine(), device.isInvited(), device.getAcl(), null, null, true);
                myApp.commit();

                // `FLAG_ACTIVITY_CLEAR_TOP` reuses an existing MainActivity, and the activities
                // above it, including this one, are removed from the stack.
                final Intent intentMain = new Intent(activity, MainActivity.class);
                intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentMain);
                finish();
            }
        }.execute();

    }


    /**
     * The device refused the change. The form stays open with its input so the user can correct
     * the old PIN and retry.
     */
    @Override
    public void onError() {
        waitDialog.dismiss();
        changeResult = new AlertDialog.Builder(this).create();
        changeResult.setCancelable(false);
        changeResult.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.dialog_OK), this);
        changeResult.setMessage(getString(R.string.pin_change_error));
        changeResult.show();
    }


    /**
     * Handles the single OK button of the error dialog by closing only that dialog.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home: {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }


}

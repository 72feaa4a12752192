/*
 * Lets the user enter a device UID and PIN, check the UID against the cloud and then register the
 * device. The UID and PIN can be typed, come from the starting intent, come from a QR scan, or be
 * returned by the LAN search screen. confirmUid runs the cloud check in the background when the
 * UID field loses focus, or at start when a UID was passed in. Its result sets newDevType,
 * verified, previousNewCamUid and errorUid, and goOn reads those fields to decide whether to
 * re-check, show an error or call addDev. When the check reports that the UID is already added, a
 * dialog asks the user to go on, and its OK button calls addDev with the UID alone.
 */
package com.norbero.cloud;

import android.app.Activity;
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
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.norbero.cloudsdk.CloudDevice;
import com.norbero.net.WebCloudClient;
import com.norbero.utils.DB;
import com.norbero.utils.Utils;

public class AddDeviceActivity extends AppCompatActivity implements DialogInterface.OnClickListener {
    /**
     * Intent keys used both for the extras sent to AddDeviceInfoActivity and for the result
     * returned by AddDeviceFoundActivity, so both screens must use these same constants.
     */
    public static final String EXTRA_INSERT_CAM_UID = "it.csp.urmetplayer.INSERT_CAM_UID";
    public static final String EXTRA_INSERT_CAM_PSW = "it.csp.urmetplayer.INSERT_CAM_PSW";
    public static final String EXTRA_INSERT_CAM_IN_HOST_AP = "it.csp.urmetplayer.INSERT_CAM_IN_HOST_AP";
    public static final String EXTRA_INSERT_DEV_TYPE = "it.csp.urmetplayer.INSERT_DEV_TYPE";

    private MyApplication myApp;

    /**
     * True only after the last cloud check returned 0; goOn calls addDev only when this is true
     * and the UID still matches previousNewCamUid.
     */
    private boolean verified;

    /**
     * Holds the UID that last passed the cloud check. Every check result clears it first, and only
     * a successful check stores the UID again, so confirmUid skips the request only for a UID that
     * already passed.
     */
    private String previousNewCamUid = "";

    private ActionBar actionBar;

    private EditText newDevUid;
    private EditText newDevPin;
    private EditText newDevPort;

    /**
     * Written on the background thread, and only when the check's exit code is zero or more. A
     * value equal to "nvr", ignoring case, makes the port field visible and required.
     */
    private String newDevType;

    /**
     * Keeps the code of the last failed check (1 or -1) so goOn can show the matching error again.
     * It is not reset on success.
     */
    private int errorUid;

    private Activity activity;

    private ProgressDialog waitDialog;

    /**
     * Set from the LAN search result. When it is true, addDev does not store the PIN on the added
     * device; the flag is also passed to the next screen.
     */
    private boolean insertCamInHostAp;

    private AlertDialog askPermissionDialog;

    private AlertDialog connectionFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        Utils.lockScreenRotation(this);

        activity = this;

        myApp = (MyApplication)getApplication();
        // Setting toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.title_add_device_activity));
        // The net effect of these three calls is that the up caret is shown; presses on it are
        // handled in onOptionsItemSelected.
        actionBar.setHomeButtonEnabled(false); // disable the button
        actionBar.setDisplayHomeAsUpEnabled(false); // remove the left caret
        actionBar.setDisplayHomeAsUpEnabled(true); // show the left caret
        // End setting toolbar

        newDevUid = (EditText) findViewById(R.id.editTextNewCamUid);
        newDevPin = (EditText) findViewById(R.id.editTextNewCamPin);
        newDevPort = (EditText) findViewById(R.id.editTextNewCamPort);

        // Cannot be cancelled by the user. It is shown for each cloud request and dismissed in
        // that request's onPostExecute.
        waitDialog = new ProgressDialog(this);
        waitDialog.setCancelable(false);
        waitDialog.setMessage(getString(R.string.please_wait));

        // Shown when the UID check returns 2. Both buttons go to onClick: OK adds the device with
        // its UID only, and Cancel closes this screen.
        askPermissionDialog = new AlertDialog.Builder(this).create();
        askPermissionDialog.setCancelable(false);
        askPermissionDialog.setMessage(getString(R.string.alert_request_permission));
        askPermissionDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dialog_OK), this);
        askPermissionDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dialog_cancel), this);

        // Leaving the UID field starts the cloud check.
        newDevUid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    confirmUid();
                }
            }
        });

        // A UID and PIN passed in by the caller fill the fields; a missing extra leaves the field
        // empty.
        Intent intent = getIntent();
        newDevUid.setText(intent.getStringExtra(EXTRA_INSERT_CAM_UID));
        newDevPin.setText(intent.getStringExtra(EXTRA_INSERT_CAM_PSW));

        // With a prefilled UID the cloud check starts at once, and the port is taken from the
        // first local DB row for that UID. When there is no row, the port stays empty.
        if(!newDevUid.getText().toString().equals("")){
            confirmUid();

            DB db = new DB(myApp).open();
            //todo: gestire il non ritrovamento della camera
            Cursor cr = db.select(newDevUid.getText().toString());
            if (cr != null) {
                if (cr.moveToNext()) {
                    newDevPort.setText("" + DB.getPort(cr));
                }
                cr.close();
            }
            db.close();
        }

        // Starts false and is changed only by a result from the LAN search screen.
        this.insertCamInHostAp = false;
    }

    @Override
    protected void onDestroy() {
        // Closes any dialog still on screen so it is not left attached to a destroyed activity.
        if (waitDialog != null) waitDialog.dismiss();
        if (askPermissionDialog != null) askPermissionDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Does nothing when the UID equals the last verified one. Otherwise the UID must be exactly 20
     * characters: with 19, for example, only an error is shown and no request is sent. A valid
     * length shows the wait dialog and runs cloudCheckUid off the UI thread; the exit code is then
     * handled on the UI thread.
     */
    public void confirmUid() {
        // Check if this id is equals to previous one
        if (!previousNewCamUid.equals(newDevUid.getText().toString())) {
            if(newDevUid.getText().toString().length() != 20){
                newDevUid.setError(
                        Html.fromHtml("<font color='red'>" + getString(R.string.toast_invalid_UID) + "</font>")
                );
            } else {
                waitDialog.show();
                new AsyncTask<String, Integer, Integer>() {
                    // -255: connection failed

                    protected Integer doInBackground(String... params) {
                        int res;
                        try{
                            WebCloudClient myClient = myApp.getHttpsClient();
                            CheckUidResult result = myClient.cloudCheckUid(params[0]);
                            // The device type is updated only for non-negative codes, so after a
                            // -1 the type from an earlier check stays in place.
                            if(result.getExitCode()>=0){
                                newDevType = result.getDevType();
                            }
                            res = result.getExitCode();
                        }catch(Exception e){
                            // Any exception is turned into CONNECTION_ERROR, which is handled the
                            // same way as -2.
                            res = WebCloudClient.CONNECTION_ERROR;
                        }
                        return res;
                    }

                    protected void onPostExecute(Integer result) {
                        // Cleared before the switch so that only case 0 leaves a verified UID, and
                        // any other outcome forces a new check next time.
                        previousNewCamUid = "";
                        switch(result){
                            case 2: // already added
                                // verified stays false here; the rest of the flow goes through
                                // onClick.
                                askPermissionDialog.show();
                                verified = false;
                                break;
                            case 1: // already added by me
                                newDevUid.setError(
                                        Html.fromHtml("<font color='red'>" + getString(R.string.toast_UID_owned_by_me) + "</font>")
                                );
                                errorUid = 1;
                                verified = false;
                                break;
                            case 0: // you can add
                                Toast.makeText(myApp, getString(R.string.toast_UID_ok), Toast.LENGTH_LONG).show();
                                previousNewCamUid = newDevUid.getText().toString();
                                verified = true;
                                break;
                            case -1: // UID unknown
                                newDevUid.setError(
                                        Html.fromHtml("<font color='red'>" + getString(R.string.toast_UID_unknown) + "</font>")
                                );
                                errorUid = -1;
                                verified = false;
                                break;
                            case -2:
                            case WebCloudClient.CONNECTION_ERROR:
                                // A new dialog is built for each failure. Its only button is
                                // routed to onClick as BUTTON_NEGATIVE, which closes this whole
                                // screen, not just the dialog.
                                connectionFailed = new AlertDialog.Builder(activity).create();
                                connectionFailed.setCancelable(false);
                                connectionFailed.setMessage(getString(R.string.connection_error_check_and_retry));
                                connectionFailed.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dialog_OK), (AddDeviceActivity) activity);
                                connectionFailed.show();
                                verified = false;
                                break;
                            default:
                                verified = false;
                                break;
                        }

                        // The port field follows newDevType after every result, including
                        // failures, where an earlier type may still be in place.
                        if (newDevType != null && newDevType.equalsIgnoreCase("nvr")){
                            newDevPort.setVisibility(View.VISIBLE);
                        }else{
                            newDevPort.setVisibility(View.GONE);
                        }
                        waitDialog.dismiss();
                    }
                }.execute(newDevUid.getText().toString());
            }
        }
    }

    /**
     * Checks run in this order: UID length, a verification that no longer matches the field, a
     * failed verification, and finally PIN and port validation before adding.
     */
    public void goOn(View v){
        if(newDevUid.getText().toString().length() != 20){
            newDevUid.setError(
                    Html.fromHtml("<font color='red'>" + getString(R.string.toast_invalid_UID) + "</font>")
            );
        } else if (verified && !previousNewCamUid.equals(newDevUid.getText().toString())) {
            // The UID changed after its check, while the field kept the focus: it is checked now.
            confirmUid();
        } else if (!verified) {
            // Only codes 1 and -1 are shown again. After a 2 or a connection failure the button
            // does nothing visible.
            if(errorUid == 1){
                newDevUid.setError(
                        Html.fromHtml("<font color='red'>" + getString(R.string.toast_UID_owned_by_me) + "</font>")
                );
            } else if(errorUid == -1){
                newDevUid.setError(
                        Html.fromHtml("<font color='red'>" + getString(R.string.toast_UID_unknown) + "</font>")
                );
            }

        } else {
            // The PIN must always pass checkEditText. The port is checked only for an "nvr"
            // device, because the short-circuit skips checkEditTextServerPort for any other type.
            // Name, description and store name are sent as "empty".
            if(Utils.checkEditText(this, newDevPin) && (newDevType == null ||  !newDevType.equalsIgnoreCase("nvr") || Utils.checkEditTextServerPort(this, newDevPort))) {
                addDev(newDevUid.getText().toString(), newDevPin.getText().toString(), newDevPort.getText().toString(), "empty", "empty", "empty");
            }
        }
    }

    /**
     * Used from the permission dialog: only the UID is sent, and the other five values are empty
     * strings.
     */
    private void addDev(String uid){
        addDev(uid, "", "", "", "", "");
    }

    /**
     * The six arguments are passed in this order through execute to doInBackground and reach
     * cloudNewCam as params[0] to params[5], so their order must match there.
     */
    private void addDev(String uid, String psw, String port, String name, String description, String storename){
        waitDialog.show();
        new AsyncTask<String, Integer, Integer>() {
            Integer checkPort;

            protected Integer doInBackground(String... params) {
                int res;
                try{
                    WebCloudClient myClient = myApp.getHttpsClient();

                    res = myClient.cloudNewCam(params[0], params[1], params[2], params[3], params[4], params[5]);
                }catch(Exception e){
                    res = WebCloudClient.CONNECTION_ERROR;
                }
                return res;
            }

            protected void onPostExecute(Integer result) {
                // Dismissed before the switch so every outcome, including an unknown code, closes
                // the wait dialog.
                waitDialog.dismiss();
                switch(result){
                    // The port is parsed only for an "nvr" device. Non-numeric text, such as
                    // "abc", gives null and not an error. The device is stored, the next screen
                    // opens and this one finishes.
                    case 0: // you can add
                        checkPort = null;
                        if(newDevType != null && newDevType.equalsIgnoreCase("nvr")){
                            try {
                                checkPort = Integer.parseInt(newDevPort.getText().toString());
                            } catch(NumberFormatException nfe) {
                                checkPort = null;
                            }
                        }
                        myApp.addDevice(newDevUid.getText().toString(), newDevType, newDevPin.getText().toString(), checkPort, null, null, null, true, true, null, null, true, null, true);
                        CloudDevice dev = myApp.getDevice(newDevUid.getText().toString());
                        // The PIN is set on the stored device only when it was not added through
                        // its host access point and the lookup found it.
                        if(!insertCamInHostAp && dev!=null){
                            dev.setPassword(newDevPin.getText().toString());
                        }

                        Intent intent = new Intent(activity, AddDeviceInfoActivity.class);
                        intent.putExtra(EXTRA_INSERT_CAM_UID, newDevUid.getText().toString());
                        intent.putExtra(EXTRA_INSERT_CAM_IN_HOST_AP, insertCamInHostAp);
                        intent.putExtra(EXTRA_INSERT_DEV_TYPE, newDevType);
                        startActivity(intent);
                        finish();
                        break;
                    case 1:
                        // Stores the device without PIN or port and with different flags, commits,
                        // and closes this screen without opening the info screen.
                        myApp.addDevice(newDevUid.getText().toString(), newDevType, null, null, null, null, null, false, false, null, null, true, null, true);
                        myApp.commit();
                        finish();
                        break;
                    case -1: // service error
                        // Failures only show a toast and keep this screen open, so the user can
                        // try again.
                        Toast.makeText(myApp, getString(R.string.toast_server_generic_error), Toast.LENGTH_LONG).show();
                        break;
                    case -2:
                    case WebCloudClient.CONNECTION_ERROR:
                        Toast.makeText(myApp, getString(R.string.toast_connection_error), Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
            }
        }.execute(uid, psw, port, name, description, storename);
    }

    /**
     * The result comes back with request code 1 and is handled in onActivityResult.
     */
    public void searchLan(View v){
        Intent intent = new Intent(this, AddDeviceFoundActivity.class);
        startActivityForResult(intent,1);
    }

    /**
     * Asks an external scanner app to read a QR code, with request code 0. If starting it throws,
     * for example because no app handles the action, the market page for that app is opened
     * instead.
     */
    public void readQr(View v){
        try {
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            startActivityForResult(intent, 0);
        } catch (Exception e) {
            Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
            Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
            startActivity(marketIntent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The scanned text only fills the UID field; the check runs later, when the field loses
        // focus.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                newDevUid.setText(contents);
            }

        } else if(requestCode == 1){
            if (resultCode == RESULT_OK) {
                String uid = intent.getStringExtra(AddDeviceActivity.EXTRA_INSERT_CAM_UID);
                String psw = intent.getStringExtra(AddDeviceActivity.EXTRA_INSERT_CAM_PSW);
                insertCamInHostAp = intent.getBooleanExtra(AddDeviceActivity.EXTRA_INSERT_CAM_IN_HOST_AP, false);
                findViewById(R.id.buttonSearchLan).setVisibility(View.GONE);
                findViewById(R.id.buttonReadQr).setVisibility(View.GONE);
                findViewById(R.id.textViewUseQr).setVisibility(View.GONE);
                newDevUid.setText(uid);
                newDevPin.setText(psw);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    /**
     * Shared by both dialogs. askPermissionDialog is dismissed whichever dialog fired, and any
     * negative button closes this screen.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        askPermissionDialog.dismiss();
        if(which == AlertDialog.BUTTON_POSITIVE){
            addDev(newDevUid.getText().toString());
        } else if(which == AlertDialog.BUTTON_NEGATIVE){
            finish();
        }
    }
}

/*
 * Lets the user of one camera switch its power LED and, after confirmation, format its SD card,
 * factory-reset it or reboot it. Each time the screen resumes, load reads the LED state in the
 * background behind a progress dialog, enables or disables all four controls to match, and
 * attaches the switch listener. The LED, reset and reboot calls run in AsyncTasks, while format
 * reports back through this activity's DeviceOperationListener callbacks. The progress dialog and
 * confirmDialog fields are shared by every operation. The Lite flavour shows a buy-full alert
 * instead of running an operation, and the Bitron Video flavour hides reset, reboot and the LED
 * controls and skips the LED read.
 */
package com.norbero.cloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.norbero.cloudsdk.Camera;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.utils.Utils;

/**
 * Implements DeviceOperationListener so this activity can be passed to camera.format and receive
 * its onSuccess or onError.
 */
public class MiscellaneousSettingsActivity extends AppCompatActivity implements
		CloudDevice.DeviceOperationListener {

	/**
	 * Position of the camera in MyApplication's list, taken from the intent or, when that extra is
	 * missing, from the last used index.
	 */
	private int camIndex;
	private Camera camera;
	private MyApplication myApp;
	private ActionBar actionBar;

	private Button formatButton;
	private Button resetButton;
	private Button rebootButton;
	private SwitchCompat switchCompat;
	
	private ProgressDialog dialog;
	private AlertDialog confirmDialog;
	private AlertDialog errorDialog;
	/**
	 * Holds this instance so anonymous listeners and tasks can pass it as a Context or as a
	 * listener.
	 */
	private MiscellaneousSettingsActivity activity;

	/**
	 * LED state as last read or written: 0 off, 1 on, -1 when the read failed. The switch listener
	 * compares against it to decide whether a change must be sent.
	 */
	private int powerLED;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_miscellaneous_settings);
		Utils.lockScreenRotation(this);
		// A missing extra yields -1, which the check below replaces with the stored last index.
		camIndex = getIntent().getIntExtra(MainActivity.EXTRA_CAM_INDEX, -1);
		myApp = (MyApplication) getApplication();
        activity = this;
		if (camIndex < 0) {
			camIndex = myApp.getLastIndex();
		}
		camera = myApp.getCamera(camIndex);
		// Storing the index back lets a later launch without the extra reopen this same camera.
		myApp.setLastIndex(camIndex);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.title_miscellaneous_settings_activity));
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setSubtitle(camera.getName() + " - " + getString(R.string.camera));
		
		formatButton = (Button) findViewById(R.id.buttonFormatSD);
        resetButton = (Button) findViewById(R.id.buttonReset);
        rebootButton = (Button) findViewById(R.id.buttonReboot);
        switchCompat = (SwitchCompat) findViewById(R.id.switchPowerLED);
				
		// One non-cancelable progress dialog shared by load and every operation; each path that
		// shows it dismisses it once its result arrives.
		dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		dialog.setMessage(getString(R.string.please_wait));
        
        if(myApp.getFlavour() == MyApplication.AppFlavour.BITRONVIDEO_CLOUD){
			// inhibit features and hide controls for Bitron Video Cloud:
			// reset, reboot, switch
			resetButton.setVisibility(View.GONE);
			rebootButton.setVisibility(View.GONE);

			switchCompat.setVisibility(View.GONE);

			findViewById(R.id.textViewSpinnerPowerLED).setVisibility(View.GONE);
        }
	}

    /**
     * Shows the progress dialog, reads the LED state off the UI thread, then in onPostExecute sets
     * the controls from that state before attaching the switch listener.
     */
    private void load() {
        dialog.show();
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // For Bitron Video the read is skipped, so powerLED keeps its previous value (0 on
                // a first load) and the controls end up enabled.
                if(myApp.getFlavour() != MyApplication.AppFlavour.BITRONVIDEO_CLOUD){
                    powerLED = camera.getPowerLED();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                // A failed read disables all four controls, format included, and they stay
                // disabled until a later resume reads the state successfully.
                if(powerLED == -1)
                {
                    errorDialog = new AlertDialog.Builder(activity).setPositiveButton(R.string.dialog_OK,
                            null).create();
                    errorDialog.setMessage(getString(R.string.connection_error_check_and_retry));
                    errorDialog.setCancelable(true);
                    errorDialog.show();

                    switchCompat.setEnabled(false);
                    formatButton.setEnabled(false);
                    resetButton.setEnabled(false);
                    rebootButton.setEnabled(false);
                }
                else
                {				
                    switchCompat.setEnabled(true);
                    formatButton.setEnabled(true);
                    resetButton.setEnabled(true);
                    rebootButton.setEnabled(true);
                    // Any value other than 0 or 1 still enables the controls but leaves the switch
                    // where it was.
                    if (powerLED == 0)
                        switchCompat.setChecked(false);
                    else if (powerLED == 1)
                        switchCompat.setChecked(true);
                }
                
                dialog.dismiss();

                // The listener is attached only after setChecked above, so showing the loaded
                // state on a first load sends nothing. On later loads the previous listener is
                // still attached when setChecked runs, but powerLED already holds the value just
                // read, so the comparison below finds no change and nothing is written back.
                switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(myApp.getFlavour() == MyApplication.AppFlavour.NORBERO_CLOUD_LITE){
                            MyApplication.showAlertBuyFull(activity);
                            // Puts the switch back to the position it had before the user's tap.
                            switchCompat.toggle();
                        }else if ((isChecked ? 1 : 0) != powerLED) {
                            // Only an owned camera is written, and only with a state it does not
                            // have yet. Otherwise nothing is sent and the switch keeps the user's
                            // position.
                            if (camera.isMine()) {
                                dialog.show();
                                // The new state goes in as the task parameter. Example: powerLED
                                // is 0 and the user turns the switch on, so 1 is sent; on success
                                // powerLED becomes 1.
                                new AsyncTask<Integer, Void, Integer>() {

                                    @Override
                                    protected Integer doInBackground(Integer... params) {

                                        // Success echoes the requested value; failure maps to -1
                                        // so onPostExecute can tell it apart from 0 and 1.
                                        if (camera.setPowerLED(params[0]))
                                            return params[0];
                                        else
                                            return -1;
                                    }

                                    @Override
                                    protected void onPostExecute(Integer result) {
                                        if (result != -1) {
                                            // Recording the written value keeps the listener's
                                            // comparison in step with the camera.
                                            powerLED = result;
                                            dialog.dismiss();
                                        } else {
                                            dialog.dismiss();
                                            Toast.makeText(
                                                    myApp,
                                                    getString(R.string.set_settings_error),
                                                    Toast.LENGTH_LONG).show();
                                            // Reverting fires the listener again, with the state
                                            // the camera still has, so nothing more is sent.
                                            switchCompat.toggle();
                                        }

                                    }
                                }.execute(switchCompat.isChecked() ? 1 : 0);
                            }
                        }
                    }
                });
            }
        }.execute();
    }
	
	@Override
	public void onResume() {
		// Reading on every resume refreshes the LED state and the controls whenever the user
		// returns to this screen.
		load();
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		// Closes the progress dialog when the screen is stopped so it is not left showing over a
		// stopped activity.
		if (dialog != null)
			dialog.dismiss();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Each dialog field stays null until first created, so only dialogs that exist are
		// dismissed.
		if (dialog != null)
			dialog.dismiss();
		if (errorDialog != null)
			errorDialog.dismiss();
		if (confirmDialog != null)
			confirmDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Asks for confirmation, then starts the SD format; the progress dialog stays up until
	 * onSuccess or onError dismisses it.
	 */
	public void format(View view) {
        if(myApp.getFlavour() == MyApplication.AppFlavour.NORBERO_CLOUD_LITE){
            MyApplication.showAlertBuyFull(activity);
        }else{
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // The same listener handles both buttons: it closes the confirmation first,
                    // and only the positive button starts work; cancel falls into default and does
                    // nothing.
                    confirmDialog.dismiss();
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            dialog.show();
                            camera.format(activity);
                            break;

                        default:
                            break;
                    }
                }
            };
            // confirmDialog is rebuilt on each press and replaces the previous reference; being
            // cancelable, back closes it without running anything.
            confirmDialog = new AlertDialog.Builder(this).create();
            confirmDialog.setCancelable(true);
            confirmDialog.setMessage(getString(R.string.confirm_format));
            confirmDialog
                    .setButton(DialogInterface.BUTTON_POSITIVE,
                            getString(R.string.dialog_OK), dialogClickListener);
            confirmDialog
                    .setButton(DialogInterface.BUTTON_NEUTRAL,
                            getString(R.string.dialog_cancel),
                            dialogClickListener);
            confirmDialog.show();
        }
	}

	/**
	 * Only format passes this activity as listener, so both callbacks report on the SD card.
	 */
	@Override
	public void onSuccess() {
		dialog.dismiss();
		Toast.makeText(myApp, getString(R.string.format_sd_ok),
				Toast.LENGTH_LONG).show();
	}

	@Override
	public void onError() {
		dialog.dismiss();
		Toast.makeText(myApp, getString(R.string.format_sd_error),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Same confirmation flow as format, but runs camera.factoryReset in a task and reports a true
	 * result with a toast and a false one with an error dialog.
	 */
	public void factoryReset(View view) {
        if(myApp.getFlavour() == MyApplication.AppFlavour.NORBERO_CLOUD_LITE){
            MyApplication.showAlertBuyFull(activity);
        }else{
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    confirmDialog.dismiss();
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            dialog.show();
                            new AsyncTask<Void, Void, Boolean>() {

                                @Override
                                protected Boolean doInBackground(Void... params) {

                                    return camera.factoryReset();
                                }

                                @Override
                                protected void onPostExecute(Boolean result) {
                                    if (result)
                                        Toast.makeText(
                                                myApp,
                                                getString(R.string.factory_reset_ok),
                                                Toast.LENGTH_LONG).show();
                                    else {
                                        errorDialog = new AlertDialog.Builder(activity).setPositiveButton(R.string.dialog_OK,
                                                null).create();
                                        errorDialog.setMessage(getString(R.string.factory_reset_error));
                                        errorDialog.setCancelable(true);
                                        errorDialog.show();
                                    }
                                    // The progress dialog is dismissed after either outcome has
                                    // been reported.
                                    dialog.dismiss();
                                }
                            }.execute();

                            break;

                        default:
                            break;
                    }
                }
            };
            confirmDialog = new AlertDialog.Builder(this).create();
            confirmDialog.setCancelable(true);
            confirmDialog.setMessage(getString(R.string.confirm_factory_reset));
            confirmDialog
                    .setButton(DialogInterface.BUTTON_POSITIVE,
                            getString(R.string.dialog_OK), dialogClickListener);
            confirmDialog
                    .setButton(DialogInterface.BUTTON_NEUTRAL,
                            getString(R.string.dialog_cancel),
                            dialogClickListener);
            confirmDialog.show();
        }
	}

	/**
	 * Same shape as factoryReset, running camera.reboot and using the reboot messages.
	 */
	public void reboot(View view) {
        if(myApp.getFlavour() == MyApplication.AppFlavour.NORBERO_CLOUD_LITE){
            MyApplication.showAlertBuyFull(activity);
        }else{
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    confirmDialog.dismiss();
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            dialog.show();
                            new AsyncTask<Void, Void, Boolean>() {

                                @Override
                                protected Boolean doInBackground(Void... params) {

                                    return camera.reboot();
                                }

                                @Override
                                protected void onPostExecute(Boolean result) {
                                    if (result)
                                        Toast.makeText(
                                                myApp,
                                                getString(R.string.reboot_ok),
                                                Toast.LENGTH_LONG).show();
                                    else {
                                        errorDialog = new AlertDialog.Builder(
                                                activity)
                                                .setPositiveButton(
                                                        R.string.dialog_OK,
                                                        null)
                                                .create();
                                        errorDialog
                                                .setMessage(getString(R.string.reboot_error));
                                        errorDialog.setCancelable(true);
                                        errorDialog.show();
                                    }
                                    dialog.dismiss();
                                }
                            }.execute();

                            break;

                        default:
                            break;
                    }
                }
            };
            confirmDialog = new AlertDialog.Builder(this).create();
            confirmDialog.setCancelable(true);
            confirmDialog.setMessage(getString(R.string.confirm_reboot));
            confirmDialog
                    .setButton(DialogInterface.BUTTON_POSITIVE,
                            getString(R.string.dialog_OK), dialogClickListener);
            confirmDialog
                    .setButton(DialogInterface.BUTTON_NEUTRAL,
                            getString(R.string.dialog_cancel),
                            dialogClickListener);
            confirmDialog.show();
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up arrow enabled in onCreate finishes this screen and returns to whatever
			// started it.
			case android.R.id.home:
                finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

}

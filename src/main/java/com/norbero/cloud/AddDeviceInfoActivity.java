/*
 * Collects a name, position and description for a newly added device and sends each one to the
 * cloud through the app's HTTPS client. Only after all three updates succeed does it record the
 * device locally and commit it. The UID, device type and host-AP flag arrive as intent extras and
 * are passed on to the next screen. That screen is the main activity for one app flavour or for
 * type "nvr", and the Wi-Fi setup screen otherwise. A blocking progress dialog covers the upload,
 * and BACK asks for confirmation before leaving.
 */
package com.norbero.cloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.norbero.utils.Utils;

public class AddDeviceInfoActivity extends AppCompatActivity  implements DialogInterface.OnClickListener {

	private ProgressDialog 		dialog;

	private EditText 			newCamName;
	private EditText 			newCamPosition;
	private EditText 			newCamDescription;
	private MyApplication 		myApp;
	private AddDeviceInfoActivity 		activity;
	private AlertDialog 		interruptDialog;
	private boolean 			insertCamInHostAp;
	private String 				camUid;
	private ActionBar 			actionBar;
	private String 				newDevType;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		myApp = (MyApplication) getApplication();

		myApp.useLanguage();

		setContentView(R.layout.activity_add_cam_info);

		Utils.lockScreenRotation(this);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.title_add_device_activity));
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// The UID and type extras may be null when absent; newDevType is null-checked before its
		// one comparison.
		Intent mIntent = getIntent();
		insertCamInHostAp = mIntent.getBooleanExtra(AddDeviceActivity.EXTRA_INSERT_CAM_IN_HOST_AP, false);
		camUid = mIntent.getStringExtra(AddDeviceActivity.EXTRA_INSERT_CAM_UID);
		newDevType = mIntent.getStringExtra(AddDeviceActivity.EXTRA_INSERT_DEV_TYPE);
		newCamName = (EditText)findViewById(R.id.editTextNewCamName);
		newCamPosition = (EditText)findViewById(R.id.editTextNewCamPosition);
		newCamDescription = (EditText)findViewById(R.id.editTextNewCamDescription);
		dialog = new ProgressDialog(this);
		// Not cancelable, so the user cannot dismiss the wait dialog while the upload task is
		// still running.
		dialog.setCancelable(false);
		dialog.setMessage(getString(R.string.please_wait));
	}

	//--------------------------------------------------------------------------

	@Override
	protected void onDestroy () {
		// Both dialogs may still be showing when the activity goes away, so they are closed before
		// their window is lost.
		if (dialog != null) dialog.dismiss();
		if (interruptDialog != null) interruptDialog.dismiss();
		super.onDestroy();
	}

	//--------------------------------------------------------------------------

	public void goOn(View view) {
		// Only the name field goes through Utils.checkEditText; position and description are not
		// checked and may be sent as empty strings.
		if (Utils.checkEditText(this,newCamName)) {
			dialog.show();
			// The texts are read here on the UI thread and captured as final strings, because the
			// background task must not touch the views.
			final String devName = newCamName.getText().toString();
			final String devPosition = newCamPosition.getText().toString();
			final String devDescription = newCamDescription.getText().toString();
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						// The three updates run in order and stop at the first false, so a failure
						// on position or description leaves the earlier fields updated in the
						// cloud while nothing is stored locally.
						if (!myApp.getHttpsClient().cloudUpdateCamOrThrow(camUid, "0x12", devName))
							return false;
						if (!myApp.getHttpsClient().cloudUpdateCamOrThrow(camUid, "0x13", devPosition))
							return false;
						if (!myApp.getHttpsClient().cloudUpdateCamOrThrow(camUid, "0x14", devDescription))
							return false;
						// The device is added and committed only after every cloud update has
						// returned true.
						myApp.addDevice(camUid, newDevType, null, null, devName, devDescription, devPosition, true, true, null, null, true, null, true);
						myApp.commit();
						Intent intent;
						if (myApp.getFlavour() == MyApplication.AppFlavour.BITRONVIDEO_CLOUD || (newDevType != null && newDevType.equals("nvr"))) {
							intent = new Intent(activity, MainActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						} else {
							intent = new Intent(activity, AddDeviceWiFiActivity.class);
							intent.putExtra(AddDeviceActivity.EXTRA_INSERT_CAM_UID, camUid);
							intent.putExtra(AddDeviceActivity.EXTRA_INSERT_CAM_IN_HOST_AP, insertCamInHostAp);
						}
						startActivity(intent);
						finish();

					} catch (Exception e) {
						// Any exception is reported the same way as a rejected update.
						return false;
					}
					return true;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// A successful run has already started the next screen and finished this one,
					// so only failure needs handling: the dialog closes and the user can press the
					// button again.
					if (result == null || !result) {
						dialog.dismiss();
						Toast.makeText(activity, getString(R.string.toast_connection_error), Toast.LENGTH_LONG).show();
					}
				}
			}.execute();
		}
	}

	//--------------------------------------------------------------------------

	/**
	 * Override per eseguire una ulteriore operazione quando l'utente preme il bottoncino BACK
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {	
			// BACK is consumed and replaced by a confirmation dialog whose buttons both come back
			// to onClick below.
			interruptDialog = new AlertDialog.Builder(this).create();
			interruptDialog.setCancelable(true);
			interruptDialog.setMessage(getString(R.string.alert_insert_interrupt));
			interruptDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_OK), this);
			interruptDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_cancel), this);
			interruptDialog.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(DialogInterface dialog, int button) {
		// OK ends the insertion by finishing; Cancel only closes the dialog and leaves the form as
		// it was.
		interruptDialog.dismiss();
		switch (button) {
		case DialogInterface.BUTTON_POSITIVE:
			finish();
			break;
		default: break;
		}
	}	
}

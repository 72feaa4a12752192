/*
 * Lets the user pick the Wi-Fi network, encryption, type and password a camera should use, then
 * writes them to the camera along with its other current settings. InitWifi runs in the background
 * and reloads the camera. In host-AP mode it first joins the camera's own access point. It then
 * starts a settings fetch that updateUI polls once a second until the settings are ready. The
 * result is a wrong-password dialog, a retry dialog or the filled-in form. The flag
 * restoreConnection records that the phone was switched to the camera's network. Back, up,
 * onSuccess and the cancel choice of the retry dialog then run RestoreConnection, which puts the
 * previous Wi-Fi back before navigating up.
 */
package com.norbero.cloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.norbero.adapters.SettingsAdapter;
import com.norbero.cloudsdk.Camera;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Device;
import com.norbero.cloudsdk.Settings;
import com.norbero.interfaces.ActivityWithSettings;
import com.norbero.net.Wifi;
import com.norbero.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class AddDeviceWiFiActivity extends AppCompatActivity implements
		DialogInterface.OnClickListener, ActivityWithSettings, CloudDevice.DeviceOperationListener {

	private Spinner 				spinnerWifiEnc;
	private Spinner 				spinnerWifiType;
	private Spinner 				spinnerWifiSsid;
	private EditText 				editWifiPassword;
	private AddDeviceWiFiActivity 		activity;
	private MyApplication 			myApp;
	private Camera 					camera;
	private String 					camUid;
	private boolean 				insertCamInHostAp;
	private Settings 				settings;
	private Handler 				handler;
	private TextView 				textViewWifiState;
	private boolean 				passwordChanged;
	private boolean 				restoreConnection;
	private ProgressDialog 			waitDialog;
	private Button 					buttonSave;
	private ActionBar 				actionBar;
	private AlertDialog				connectionFailed;
	private List<String> 			stringSsid;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_cam_wifi);
		restoreConnection = false;
		handler = new Handler();
		activity = this;
		myApp = (MyApplication) getApplication();

		Utils.lockScreenRotation(this);
		passwordChanged = false;
		
		Intent mIntent = getIntent();
		insertCamInHostAp = mIntent.getBooleanExtra(AddDeviceActivity.EXTRA_INSERT_CAM_IN_HOST_AP, false);
		camUid = mIntent.getStringExtra(AddDeviceActivity.EXTRA_INSERT_CAM_UID);
		// An empty UID extra picks the camera at myApp.getLastIndex(), any other value looks the
		// camera up by UID; the extra must be present.
		if (camUid.equals(""))
			camera = myApp.getCamera(myApp.getLastIndex());
		else
			camera = myApp.getCamera(camUid);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.title_add_device_activity));
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);

		waitDialog = new ProgressDialog(this);
		waitDialog.setCancelable(false);
		waitDialog.setMessage(getString(R.string.please_wait));
		
		textViewWifiState = (TextView)findViewById(R.id.textViewWifiState);
		
		spinnerWifiEnc = Utils.initSpinner(this, R.id.spinnerWifiEnc, R.array.wifi_enc_array);
		spinnerWifiType = Utils.initSpinner(this, R.id.spinnerWifiType, R.array.wifi_type_array);
		spinnerWifiSsid = (Spinner)findViewById(R.id.spinnerWifiSsid);
		// Backs the SSID spinner; updateDisplay fills it with a blank entry at position 0 followed
		// by the scanned networks.
		stringSsid = new ArrayList<>();
		spinnerWifiSsid.setEnabled(false);
		spinnerWifiSsid.setAdapter(new SettingsAdapter(this, R.layout.list_camera_element, stringSsid,true));
		spinnerWifiSsid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				view.requestFocus();
				view.setFocusableInTouchMode(true);
				// Position 0 is the blank entry, so list position p maps to settings index p-1:
				// choosing position 3 applies wifiSsidEnc[2] and wifiSsidState[2].
				if (position > 0) {
					Utils.updateSpinner(spinnerWifiEnc,settings.wifiSsidEnc[position-1]);
					String prefix = "URM_";
					if (myApp.getFlavour() == MyApplication.AppFlavour.ELKRON_CLOUD)
						prefix = "ELK_";
					// A network named prefix plus the camera UID is the camera's own access point
					// and selects type 2; any other network selects type 1.
					if(stringSsid.get(position).equals(prefix+camera.getUID()))
						Utils.updateSpinner(spinnerWifiType,2);
					else
						Utils.updateSpinner(spinnerWifiType,1);
					try {
						textViewWifiState.setText(getResources().getStringArray(R.array.wifi_state_array)[settings.wifiSsidState[position-1]]);
					} catch (ArrayIndexOutOfBoundsException e) {
						textViewWifiState.setText(getResources().getStringArray(R.array.wifi_state_array)[0]);
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		editWifiPassword = (EditText)findViewById(R.id.editTextWifiPassword);
	
		buttonSave = (Button)findViewById(R.id.buttonAddNewCamSave);
		waitDialog.show();
		new InitWifi().execute();
	}

	//--------------------------------------------------------------------------

	@Override
	protected void onStop() {
		if (waitDialog != null) waitDialog.dismiss();
		// Stops the once-a-second polling so updateUI does not run after the activity is stopped.
		handler.removeCallbacks(updateUI);
		super.onStop();
	}
	
	//--------------------------------------------------------------------------

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	//--------------------------------------------------------------------------
	
	public void save(View view) {
		// settings stays null until updateDisplay has run, so Save does nothing before the first
		// successful fetch.
		if (settings != null) {
			waitDialog.show();
			// Quality, orientation and the other non-Wi-Fi values are written back as fetched;
			// only SSID, password, encryption and type come from the form, and the result arrives
			// through onSuccess or onError.
			camera.setSettings(settings.quality, settings.orientation, settings.recType,
					settings.motionSensitivity, (String)spinnerWifiSsid.getSelectedItem(), 
					editWifiPassword.getText().toString(), spinnerWifiEnc.getSelectedItemPosition(),
					spinnerWifiType.getSelectedItemPosition(), settings.nightExposureStatus, settings.nightExposureValue,
					settings.icr, settings.gpout, this);
			camera.setNotificationMode(settings.soundAndVibration);
		}
	}
	
	/**
	 * Skips saving but leaves through the same path as a successful save, including restoring the
	 * phone's Wi-Fi.
	 */
	public void notNow(View view) {
		onSuccess();
	}
	
	//--------------------------------------------------------------------------
	
	private Runnable updateUI = new Runnable() {
		public void run() {
			// Checked in order: a wrong password stops polling and asks the user; missing or
			// unready settings reschedule this check after 1000 ms; an error offers a retry;
			// otherwise the form is filled.
			if (camera.getState() == Device.State.WRONG_PASSWORD) {
				DialogInterface.OnClickListener wrongPswListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (which == DialogInterface.BUTTON_POSITIVE) {
							// The PIN screen is started for a result; onActivityResult restarts
							// InitWifi when it comes back canceled.
							Intent intent = new Intent(activity, ChangePinActivity.class);
							intent.putExtra(AddDeviceActivity.EXTRA_INSERT_CAM_UID, camUid);
							startActivityForResult(intent, 0);
						} else {
							// Declining the PIN change disables Save, since no settings can be
							// read with the wrong password.
							buttonSave.setClickable(false);
							buttonSave.setEnabled(false);
							waitDialog.dismiss();
						}
					}
				};
				try{
					AlertDialog wrongPassword = new AlertDialog.Builder(activity).create();
					wrongPassword.setCancelable(false);
					wrongPassword.setMessage(getString(R.string.wrong_password_correct));
					wrongPassword.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_OK), wrongPswListener);
					wrongPassword.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_cancel), wrongPswListener);
					wrongPassword.show();
				} catch (WindowManager.BadTokenException ignored) {
					// Non fa niente, gliela facciamo passare liscia
				}
				return;
			}
			if (camera.getSettings() == null || !camera.getSettings().ready) {
				handler.postDelayed(updateUI, 1000);
				return;
			}
			if (camera.getSettings().error) {
				buttonSave.setClickable(false);
				buttonSave.setEnabled(false);
				waitDialog.dismiss();
				try {
					connectionFailed = new AlertDialog.Builder(activity).create();
					connectionFailed.setCancelable(true);
					connectionFailed.setMessage(getString(R.string.connection_error_retry));
					connectionFailed.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_try_again), activity);
					connectionFailed.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_cancel), activity);
					connectionFailed.show();
				} catch (WindowManager.BadTokenException ignored) {
					// Non fa niente, gliela facciamo passare liscia
				}
			} else {
				updateDisplay();
			}
		}
	};
	
	//--------------------------------------------------------------------------

	@Override
	public Settings getSettings() {
		return settings;
	}

	//--------------------------------------------------------------------------

	public void updateDisplay() {
		// Keeps the fetched settings so save and the SSID listener read the same values.
		settings = camera.getSettings();
		Utils.updateSpinner(spinnerWifiEnc, settings.wifiEnc, camera.isMine());
		Utils.updateSpinner(spinnerWifiType, settings.wifiType, camera.isMine());
		stringSsid.clear();
		stringSsid.add("");
		for(int i=0; i<settings.wifiSsidStrings.length; i++)
			stringSsid.add(settings.wifiSsidStrings[i]);
		// The +1 skips the blank entry: wifiSelected 0 selects list position 1, the first real
		// network.
		Utils.updateSpinner(spinnerWifiSsid, settings.wifiSelected +1, camera.isMine());
		buttonSave.setClickable(true);
		buttonSave.setEnabled(true);
		// Riabilito la edit della password, che potrebbe essere stata disabilitata
		editWifiPassword.setEnabled(true);
		if (waitDialog != null)
			waitDialog.dismiss();
	}

	//--------------------------------------------------------------------------

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_CANCELED triggers a new fetch; passwordChanged later lets RestoreConnection
		// push the camera password to the cloud in host-AP mode.
		if (resultCode == RESULT_CANCELED) {
			passwordChanged = true;
			waitDialog.show();
			new InitWifi().execute();
		}
	}

	//--------------------------------------------------------------------------

	@Override
	public void onError() {
		// On a failed save only the dialog closes, leaving the form in place for another attempt.
		if (waitDialog != null)
			waitDialog.dismiss();
	}

	//--------------------------------------------------------------------------

	@Override
	public void onSuccess() {
		// When the phone was moved to the camera's access point, the old Wi-Fi is restored first,
		// and RestoreConnection navigates up afterwards.
		if (restoreConnection)
			new RestoreConnection().execute();
		else {
			if (waitDialog != null) waitDialog.dismiss();
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(intent);
		}
	}

	//--------------------------------------------------------------------------

	@Override
	public void onClick(DialogInterface dialogInterface, int button) {
		// Serves the retry dialog, whose buttons are both given this activity as listener.
		if (button == AlertDialog.BUTTON_POSITIVE) {
			waitDialog.show();
			// Unless the camera is in ERROR, it is exited in the background first, and the new
			// InitWifi starts only in onPostExecute after that exit returns.
			if (camera != null && camera.getState() != Device.State.ERROR)
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						camera.exit();
						return null;
					}
					@Override
					protected void onPostExecute(Void results) {
						new InitWifi().execute();
					}
				}.execute();
			else
				new InitWifi().execute();
		}
		else {
			// Cancel restores the previous Wi-Fi when the phone was switched, using the same
			// exit-first order; otherwise it just finishes.
			if (restoreConnection) {
				if (camera != null && camera.getState() != Device.State.ERROR)
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							camera.exit();
							return null;
						}
						@Override
						protected void onPostExecute(Void results) {
							new RestoreConnection().execute();
						}
					}.execute();
				else
					new RestoreConnection().execute();
			}
			else
				finish();
		}
		// Assumes the retry dialog has been created, which holds because it is the only dialog
		// that uses this listener.
		connectionFailed.dismiss();
	}
	
	/**
	 *  Rientra sullo stack di activity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home: // Bottoncino indietro
			// With the phone on the camera's network, up goes through RestoreConnection, which
			// navigates up only after the Wi-Fi is restored.
			if (restoreConnection) {
				new RestoreConnection().execute();
				return true;
			}
			else {
				NavUtils.navigateUpFromSameTask(activity);
				return true;
			}
		default: return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// BACK is intercepted only while restoreConnection is set; otherwise the default handling
		// applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && restoreConnection) {	
			new RestoreConnection().execute();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	//--------------------------------------------------------------------------

	public void onCheckboxClick(View view) {
		CheckBox obj = (CheckBox)view;
		// A checked box shows the password as plain text, an unchecked one masks it again.
		if (obj.isChecked())
			editWifiPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		else
			editWifiPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
	}
	
	//--------------------------------------------------------------------------

	private class RestoreConnection extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			if (waitDialog != null && !waitDialog.isShowing())
				waitDialog.show();
		}

		//----------------------------------------------------------------------

		@Override
		protected Void doInBackground(Void... params) {
			// The app's connections are closed before the phone's Wi-Fi settings are restored.
			myApp.exit();
			Wifi wifi = myApp.getWifi();
			wifi.restoreWifiSettings();
			if (passwordChanged && insertCamInHostAp)
				try {
					myApp.getHttpsClient().cloudUpdateCamOrThrow(camera.getUID(), "0x11", camera.getPassword());
				} catch (Exception e) {
					// Un errore nell'aggiornamento della password sul cloud viene ignorato
				}
			return null;
		}

		//----------------------------------------------------------------------

		@Override
		protected void onPostExecute(Void results) {
			if (waitDialog != null)
				waitDialog.dismiss();
			// Navigation happens only after the background work has finished, so the previous
			// network is already back.
			NavUtils.navigateUpFromSameTask(activity);
		}
	}

	//--------------------------------------------------------------------------

	private class InitWifi extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			// Only in host-AP mode does the phone leave its current network; otherwise a lighter
			// miniReload is enough.
			if (insertCamInHostAp) {
				myApp.exit();
				Wifi wifi = myApp.getWifi();
				String ssid = wifi.getConnectedSSID();
				String prefix = "URM_";
				if (myApp.getFlavour() == MyApplication.AppFlavour.ELKRON_CLOUD)
					prefix = "ELK_";
				// The phone joins the camera's access point only if it is not already on it. If
				// joining fails, restoreConnection stays false and the settings are asked for
				// anyway: their failure offers a retry.
				if (ssid == null || camera == null || ssid.equals(prefix + camera.getUID()) == false) {
					if (!wifi.connectTo(prefix + camera.getUID())) {
						camera.startGetSettings();
						return null;
					}
					// Set only after connectTo succeeds, so restoring is attempted only when the
					// network was actually changed.
					restoreConnection = true;
				}
				camera.reloadSync();
			}
			else {
				camera.miniReload();
			}
			// The old settings are dropped before a new fetch starts, and updateUI then polls
			// until the camera marks the new ones ready or in error.
			camera.destroySettings();
			camera.startGetSettings();
			return null;
		}

		//----------------------------------------------------------------------

		@Override
		protected void onPostExecute(Void results) {
			// Runs the first check on the UI thread; later checks reschedule themselves through
			// the handler.
			updateUI.run();
		}
	}
}

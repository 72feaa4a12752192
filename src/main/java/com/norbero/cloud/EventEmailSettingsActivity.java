/*
 * Shows and edits one camera's email notification settings for a single event type (motion, alarm
 * input, PIR or audio). onCreate resolves the camera and builds the widgets in a disabled state.
 * load, run from onResume, fetches the settings on a background thread, fills the widgets and
 * enables them only when the camera is mine. applySettings validates the text fields, copies the
 * widget values on the UI thread, sends them in the background and then closes the screen. One
 * shared ProgressDialog blocks input during both network calls.
 */
package com.norbero.cloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.Toast;

import com.norbero.adapters.SettingsAdapter;
import com.norbero.cloudsdk.Camera;
import com.norbero.cloudsdk.EventEmailSettings;
import com.norbero.cloudsdk.EventServer;
import com.norbero.utils.Utils;
import com.norbero.view.SeekBarWithValues;

public class EventEmailSettingsActivity extends AppCompatActivity {
	private MyApplication myApp;
	private EventEmailSettingsActivity activity;
	private ActionBar actionBar;
	
	/**
	 * Intent extra key holding one of the EVENT_TYPE_* values; that value picks the title and
	 * which settings are read and written.
	 */
	public static String EXTRA_EVENT_TYPE  = "it.csp.urmetplayer.EVENT_TYPE_MESSAGE";
	public static int EVENT_TYPE_MOTION = 0;
	public static int EVENT_TYPE_ALARM_IN = 1;
	public static int EVENT_TYPE_PIR = 2;
	public static int EVENT_TYPE_AUDIO = 3;
	
	private int eventType;
	
	/**
	 * Index into the application's camera list; -1 from the intent means none was passed.
	 */
	private int camIndex;
    private Camera camera;
    /**
     * Settings fetched by load; null until the fetch ends, and also when it fails. applySettings
     * reads its server list to turn the spinner position back into a server index.
     */
    private EventEmailSettings eventEmailSettings;
    
    private ProgressDialog dialog;
    
    private Button buttonApplySettings;
    
    private Spinner spinnerSendEmail;
    private Spinner spinnerServerSendEmail;
    private SeekBarWithValues seekBarPostalarmEmail;
    private SeekBarWithValues seekBarIntervalEmail;
    private EditText editTextRecipientEmail;
    private EditText editTextSubjectEmail;
    private EditText editTextMessageEmail;
    private CheckBox checkBoxAttachmentEmail;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_email_settings);
		
		// avoid to restart the activity
		Utils.lockScreenRotation(this);

		Intent intent = getIntent();
		// A missing extra defaults to motion.
		eventType = intent.getIntExtra(EXTRA_EVENT_TYPE, EVENT_TYPE_MOTION); 
		camIndex = intent.getIntExtra(MainActivity.EXTRA_CAM_INDEX, -1);
		myApp = (MyApplication) getApplication();
		activity = this;
	   
		// no index passed: fall back to the last used camera
		if (camIndex < 0)
			camIndex = myApp.getLastIndex();
		camera = myApp.getCamera(camIndex);
		// store the index for next uses...
		myApp.setLastIndex(camIndex);
		
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		actionBar = getSupportActionBar();
		// Only the four known types set a title; any other value leaves the toolbar title
		// unchanged.
		if (eventType == EVENT_TYPE_MOTION)
			actionBar.setTitle(getString(R.string.motion_email_settings));
		else if (eventType == EVENT_TYPE_ALARM_IN)
			actionBar.setTitle(getString(R.string.gpin_email_settings));
		else if (eventType == EVENT_TYPE_PIR)
			actionBar.setTitle(getString(R.string.pir_email_settings));
		else if (eventType == EVENT_TYPE_AUDIO)
			actionBar.setTitle(getString(R.string.audio_email_settings));
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setSubtitle(camera.getName() + " - " + getString(R.string.camera));
		
		// One non-cancelable dialog is shared by load and applySettings, so the user can't dismiss
		// it while a background call runs.
		dialog = new ProgressDialog(activity);
		dialog.setCancelable(false);
			
		dialog.setMessage(getString(R.string.please_wait));
		
		// email
		buttonApplySettings = ((Button)findViewById(R.id.buttonApplyEventEmailSettings));
		// The inputs start disabled; load enables them once the settings arrive, and only for a
		// camera that is mine.
		buttonApplySettings.setEnabled(false);
		spinnerSendEmail = Utils.initSpinner(this, R.id.spinnerSendEmail, R.array.enable_send_email);
		spinnerServerSendEmail = ((Spinner)findViewById(R.id.spinnerServerSendEmail));
		spinnerServerSendEmail.setEnabled(false);
        seekBarPostalarmEmail = ((SeekBarWithValues)findViewById(R.id.seekBarPostalarmEmail));
        seekBarPostalarmEmail.setEnabled(false);
        seekBarPostalarmEmail.setOnSeekBarChangeListener(new OnSeekBarChangeListener() { 
			@Override 
			public void onStopTrackingTouch(SeekBar bar) {}
			@Override 
			public void onStartTrackingTouch(SeekBar bar) {}
			@Override 
			public void onProgressChanged(SeekBar bar, int setting, boolean fromUser) {
				if(setting != -1 && camera.isMine())
					seekBarPostalarmEmail.setEnabled(true);
				// the interval can't exceed the post-alarm value
				if(seekBarIntervalEmail.getValue() > seekBarPostalarmEmail.getValue())
					seekBarIntervalEmail.setValue(seekBarPostalarmEmail.getValue());
					
			}
        });
        seekBarIntervalEmail = ((SeekBarWithValues)findViewById(R.id.seekBarIntervalEmail));
        seekBarIntervalEmail.setEnabled(false);
        seekBarIntervalEmail.setOnSeekBarChangeListener(new OnSeekBarChangeListener() { 
			@Override 
			public void onStopTrackingTouch(SeekBar bar) {}
			@Override 
			public void onStartTrackingTouch(SeekBar bar) {}
			@Override 
			public void onProgressChanged(SeekBar bar, int setting, boolean fromUser) {
				if(setting != -1 && camera.isMine())
					seekBarIntervalEmail.setEnabled(true);
				if(seekBarIntervalEmail.getValue() > seekBarPostalarmEmail.getValue())
					seekBarIntervalEmail.setValue(seekBarPostalarmEmail.getValue());
					
			}
        });
        editTextRecipientEmail = (EditText)findViewById(R.id.editTextRecipientEmail);
        editTextRecipientEmail.setEnabled(false);
        editTextSubjectEmail = (EditText)findViewById(R.id.editTextSubjectEmail);
        editTextSubjectEmail.setEnabled(false);
        editTextMessageEmail = (EditText)findViewById(R.id.editTextMessageEmail);
        editTextMessageEmail.setEnabled(false);
        checkBoxAttachmentEmail = (CheckBox)findViewById(R.id.checkBoxAttachmentEmail);
        checkBoxAttachmentEmail.setEnabled(false);
	}
	
	/**
	 * Fetches the settings for eventType off the UI thread and fills the widgets in onPostExecute;
	 * the dialog is shown first and dismissed after either branch.
	 */
	private void load() {
		dialog.show();
		new AsyncTask<Void, Void, Void>() { 
			@Override 
			protected Void doInBackground(Void... params) { 
				
				eventEmailSettings = camera.getEventEmailSettings(eventType);
				
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				if (eventEmailSettings != null) {
					// email settings
					Utils.updateSpinner(spinnerSendEmail, eventEmailSettings.isEnabled() ? 1 : 0, camera.isMine());
					EventServer[] servers = eventEmailSettings.getServers();
					// The spinner position of the server in use; -1 when no server matches it.
					int index = -1;
					String[] serversNames = new String[servers.length];
					for (int i = 0; i < serversNames.length; i++) {
						serversNames[i] = servers[i].getName();
						// Servers are matched by their own index, not by array position, so
						// spinner position i can differ from the stored server index.
						if (eventEmailSettings.getEventServerIndex() == servers[i].getIndex())
							index = i;
					}
					// With no servers, one placeholder entry is shown with the spinner disabled,
					// and the apply button below stays disabled.
					if (servers.length > 0) {
						spinnerServerSendEmail.setAdapter(new SettingsAdapter(activity, R.layout.list_camera_element, serversNames));
						Utils.updateSpinner(spinnerServerSendEmail, index, camera.isMine());
					}
					else {
						spinnerServerSendEmail.setAdapter(new SettingsAdapter(activity, R.layout.list_camera_element, new String[] { getString(R.string.no_server_available) }));
						Utils.updateSpinner(spinnerServerSendEmail, 0, false);
					}
					seekBarPostalarmEmail.setValue(eventEmailSettings.getPostAlarm());
					seekBarIntervalEmail.setValue(eventEmailSettings.getInterval());
					editTextRecipientEmail.setText(eventEmailSettings.getRecipient());
					editTextSubjectEmail.setText(eventEmailSettings.getSubject());
					editTextMessageEmail.setText(eventEmailSettings.getBody());
					checkBoxAttachmentEmail.setChecked(eventEmailSettings.hasAttachment());
					// Only an owned camera gets editable fields; for any other camera the values
					// stay read-only.
					if (camera.isMine()) {
						if (servers.length > 0) buttonApplySettings.setEnabled(true);
						editTextRecipientEmail.setEnabled(true);
						editTextSubjectEmail.setEnabled(true);
						editTextMessageEmail.setEnabled(true);
						checkBoxAttachmentEmail.setEnabled(true);
					}
				}
				else {
					// On a failed fetch the widgets keep their disabled state and only an error
					// message is shown.
					AlertDialog errorDialog = new AlertDialog.Builder(activity).setPositiveButton(R.string.dialog_OK, null).create();
					errorDialog.setMessage(getString(R.string.get_settings_error));
					errorDialog.setCancelable(true);
					errorDialog.show();
				}
				dialog.dismiss();
			} 
		}.execute();
	}

	@Override
	protected void onResume() {
		// Loading on every resume refetches the settings, so edits not yet applied are replaced
		// when the screen returns to the foreground.
		load();
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		// Dismissing here keeps the dialog window from outliving the visible activity.
		if (dialog != null)
			dialog.dismiss();
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		if (dialog != null)
			dialog.dismiss();
		super.onDestroy();
	}
	
	public void applySettings(final View view) {
    	// Does nothing for a camera that is not mine.
    	if (camera.isMine()) {
			// send new settings
    		final boolean isSettingsValid =
				Utils.checkEditTextServerMailInEvent(activity, editTextRecipientEmail)
			&&	Utils.checkEditTextSubjectBodyEmail(activity, editTextSubjectEmail)
			&&	Utils.checkEditTextSubjectBodyEmail(activity, editTextMessageEmail);
				
			if (isSettingsValid) {
				// show progress dialog
				dialog.show();
				
				// Widget values are copied into finals on the UI thread so the background task
				// never touches the views.
				final int spinnerSendEmailSelected = spinnerSendEmail.getSelectedItemPosition();
				final int spinnerServerSendEmailSelected = spinnerServerSendEmail.getSelectedItemPosition();
				final int seekBarPostalarmEmailValue = seekBarPostalarmEmail.getValue();
				final int seekBarIntervalEmailValue = seekBarIntervalEmail.getValue();
				final String editTextRecipientEmailString = editTextRecipientEmail.getText().toString();
				final String editTextSubjectEmailString = editTextSubjectEmail.getText().toString();
				final String editTextMessageEmailString = editTextMessageEmail.getText().toString();
				final boolean checkBoxAttachmentEmailChecked = checkBoxAttachmentEmail.isChecked();
			
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... arg0) {
						int eventServerIndex;
						EventServer[] servers = eventEmailSettings.getServers(); 
						// Turns the spinner position back into the server's own index through the
						// same array load used to fill the spinner.
						eventServerIndex = servers[spinnerServerSendEmailSelected].getIndex();
						// send new settings
						return camera.setEventEmailSettings(eventType,
								spinnerSendEmailSelected == 1,
								eventServerIndex,
								seekBarPostalarmEmailValue,
								seekBarIntervalEmailValue,
								editTextRecipientEmailString,
								editTextSubjectEmailString,
								editTextMessageEmailString,
								checkBoxAttachmentEmailChecked);
					}
					@Override
					protected void onPostExecute(Boolean result) {
						dialog.dismiss();
						// The screen closes whether or not the camera accepted the settings; a
						// failure shows a toast through the application context, which stays valid
						// after finish.
						if(!result) {
							Toast.makeText(myApp, getString(R.string.set_settings_error), Toast.LENGTH_LONG).show();
						}
						finish();
					}
				}.execute();
			}
		}
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean value = false;
		switch (item.getItemId()) {
			// The toolbar's up arrow just closes this screen.
			case android.R.id.home:
				finish();
				value = true;
				break;
			
			default:
				value = super.onOptionsItemSelected(item);
				break;
		}
		
		return value;
	}
    
}

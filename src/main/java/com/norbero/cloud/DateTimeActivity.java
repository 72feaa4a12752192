/*
 * Android screen that reads a camera's date and time settings, lets the user edit them, and writes
 * them back. onResume calls load, which fetches a DateTimeCam on a background thread and then
 * either fills the time zone, sync and daylight-saving spinners or disables them all after a
 * connection error. After a successful read, the camera's date and time text is redrawn every 5
 * seconds until onPause, onDestroy or the next load removes the callback. manualDateTime is shared
 * by the picker buttons, the sync spinner listener and applySettings. Confirming in applySettings
 * sends a new DateTimeCam and reboots the camera, and the screen closes only if both calls
 * succeed.
 */
package com.norbero.cloud;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.norbero.cloudsdk.Camera;
import com.norbero.cloudsdk.DateTimeCam;
import com.norbero.utils.Utils;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * The activity is the listener for both picker dialogs and for both manual date and time buttons.
 */
public class DateTimeActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, View.OnClickListener {
	
	/**
	 * Last settings read from the camera; null after a failed read, and read by refreshRun.
	 */
	private DateTimeCam dateTimeCam;
	/**
	 * Index from the intent extra, or -1 when absent, in which case the application's last index
	 * is used.
	 */
	private int camIndex;
	private Camera camera;
	private ActionBar actionBar;
	/**
	 * Kept so the anonymous AsyncTask can build its dialog with the activity as context.
	 */
	private DateTimeActivity activity;
	
	/**
	 * Locale month names, with position 0 as January; camera months are 1-based, so load subtracts
	 * 1 and applySettings adds 1.
	 */
	String[] monthNames;
	
	/**
	 * Locale weekday names with position 0 as Sunday; the spinner position goes to the camera
	 * unchanged.
	 */
	String[] dayNames;
	
	private Spinner spinnerTimeZone;
	
	private Spinner spinnerDateTimeSync;

	private View viewDSTAdvanced;
	private CheckBox checkBoxDST;
	private Spinner spinnerDSTStartWeek, spinnerDSTStartDay, spinnerDSTStartMonth, spinnerDSTStartHour;
	private Spinner spinnerDSTEndWeek, spinnerDSTEndDay, spinnerDSTEndMonth, spinnerDSTEndHour;
	
	private View viewDateTimeManual;
	private Button buttonData, buttonTime;
	
	/**
	 * Date and time for the manual sync method, created lazily with the current time by whichever
	 * path needs it first.
	 */
	private Calendar manualDateTime;
	
	private ProgressDialog dialog;
	
	private android.app.AlertDialog confirmDialog;
		
	private MyApplication myApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_date_time);
		Utils.lockScreenRotation(this);
		camIndex = getIntent().getIntExtra(MainActivity.EXTRA_CAM_INDEX, -1);
		myApp = (MyApplication) getApplication();
		activity = this;
		if (camIndex < 0)
			camIndex = myApp.getLastIndex();
		camera = myApp.getCamera(camIndex);
		myApp.setLastIndex(camIndex);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.title_date_time_activity));
		
		Resources res = getResources();
		Configuration conf = res.getConfiguration(); 
		String[] months = new DateFormatSymbols(conf.locale).getMonths();
		// getMonths can return a 13th, empty entry, so only the first twelve are copied.
		monthNames = new String[12];
		monthNames[0] = months[0];
		monthNames[1] = months[1];
		monthNames[2] = months[2];
		monthNames[3] = months[3];
		monthNames[4] = months[4];
		monthNames[5] = months[5];
		monthNames[6] = months[6];
		monthNames[7] = months[7];
		monthNames[8] = months[8];
		monthNames[9] = months[9];
		monthNames[10] = months[10];
		monthNames[11] = months[11];
		
		String[] days = new DateFormatSymbols(conf.locale).getWeekdays();
		dayNames = new String[7];
		dayNames[0] = days[1]; // In DateFormatSymbols the index 0 is an empty String
		dayNames[1] = days[2];
		dayNames[2] = days[3];
		dayNames[3] = days[4];
		dayNames[4] = days[5];
		dayNames[5] = days[6];
		dayNames[6] = days[7];
		
		// Hour labels whose spinner position equals the hour, 0 to 23.
		String[] hours = new String[24];
		for(int i = 0; i < hours.length; i++)
			hours[i] = getString(R.string.dst_hour) + " " + i;
		
		textViewDateTimeOnCam = (TextView) findViewById(R.id.textViewDateTimeOnCam);
		spinnerTimeZone = Utils.initSpinner(this, R.id.spinnerTimeZone, R.array.time_zones);
		spinnerDateTimeSync = Utils.initSpinner(this, R.id.spinnerDateTimeSync, R.array.date_time_sync_methods);

		viewDSTAdvanced = findViewById(R.id.viewDSTAdvanced);
		checkBoxDST = (CheckBox) findViewById(R.id.checkBoxDST);
		// Stays disabled until load reads the camera successfully.
		checkBoxDST.setEnabled(false);
		spinnerDSTStartWeek = Utils.initSpinner(this, R.id.spinnerDSTStartWeek, R.array.dst_week);
		spinnerDSTStartDay = Utils.initSpinner(this, R.id.spinnerDSTStartDay, dayNames);
		spinnerDSTStartMonth = Utils.initSpinner(this, R.id.spinnerDSTStartMonth, monthNames);
		spinnerDSTStartHour = Utils.initSpinner(this, R.id.spinnerDSTStartHour, hours);
		spinnerDSTEndWeek = Utils.initSpinner(this, R.id.spinnerDSTEndWeek, R.array.dst_week);
		spinnerDSTEndDay = Utils.initSpinner(this, R.id.spinnerDSTEndDay, dayNames);
		spinnerDSTEndMonth = Utils.initSpinner(this, R.id.spinnerDSTEndMonth, monthNames);
		spinnerDSTEndHour = Utils.initSpinner(this, R.id.spinnerDSTEndHour, hours);
		
		viewDateTimeManual = findViewById(R.id.viewDateTimeManual);
		buttonData = (Button) findViewById(R.id.buttonDataConfigure);
		buttonData.setOnClickListener(this);
		buttonTime = (Button) findViewById(R.id.buttonTimeConfigure);
		buttonTime.setOnClickListener(this);
		// Position 2 shows the manual date and time panel; position 0 also picks a time zone from
		// the device; other positions just hide the panel.
		spinnerDateTimeSync.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				view.requestFocus();
				view.setFocusableInTouchMode(true);
				Utils.updateSpinner(spinnerTimeZone, spinnerTimeZone.getSelectedItemPosition(), true);
				// Display the current date time only if the user has chosen manual
				if(position == 2) {
					if(manualDateTime == null)
						manualDateTime = Calendar.getInstance();
					// Calendar months are 0-based, so MONTH 2 is shown as 3; the text is
					// day/month/year.
					String dataString = manualDateTime.get(Calendar.DAY_OF_MONTH) + "/" + (manualDateTime.get(Calendar.MONTH) + 1) + "/" + manualDateTime.get(Calendar.YEAR);
					// Pad minutes with a leading zero
					String timeString;
					// Only minutes are padded here, so 9:05 shows as "9:05", while onTimeSet would
					// show "09:05".
					if(manualDateTime.get(Calendar.MINUTE) < 10)
						timeString = "" + manualDateTime.get(Calendar.HOUR_OF_DAY) + ":0" + manualDateTime.get(Calendar.MINUTE);
					else
						timeString = "" + manualDateTime.get(Calendar.HOUR_OF_DAY) + ":" + manualDateTime.get(Calendar.MINUTE);
					buttonData.setText(dataString);
					buttonTime.setText(timeString);
					viewDateTimeManual.setVisibility(View.VISIBLE);
				} else {
					viewDateTimeManual.setVisibility(View.GONE);
					// Set the time zone based on the local time
					if(position == 0) {
						// ZONE_OFFSET is in milliseconds and excludes daylight saving, so this
						// gives whole minutes; for example 330 becomes "+5:30", -210 becomes
						// "-3:30", and 0 becomes "0:00" with no sign.
						int offset = Calendar.getInstance().get(Calendar.ZONE_OFFSET)/60000;
						String timeZone = "";
						if(offset > 0)
							timeZone += "+";
						else if (offset < 0)
							timeZone += "-";
						timeZone += Math.abs(offset)/60 + ":";
						int minutesOffset = Math.abs(offset)%60;
						if(minutesOffset < 10)
							timeZone +=  "0" + minutesOffset;
						else
							timeZone +=  "" + minutesOffset;
						// The first camera time zone whose text contains the built string is
						// selected; without a match the selection stays as it was.
						String[] timeZones = Camera.getTimeZoneValues();
						for (int i = 0; i < timeZones.length; i++) {
							if(timeZones[i].contains(timeZone)) {
								Utils.updateSpinner(spinnerTimeZone, i, false);
								break;
							}
						}
					}
				}
			};
			public void onNothingSelected(AdapterView<?> adapterView) {};
		});		
		// One non-cancelable progress dialog is shared by load and applySettings.
		dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		dialog.setMessage(getString(R.string.please_wait));
	}

	/**
	 * Reads the camera settings off the UI thread and then updates the controls on it.
	 */
	private void load() {
		dialog.show();
		// A refresh started after onPause is stopped first: the read below may clear dateTimeCam.
		if(refreshHandler != null)
			refreshHandler.removeCallbacks(refreshRun);
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... no) {
				dateTimeCam = camera.getDateTime();
				return null;
			}
			protected void onPostExecute(Void noo) {
				// On failure every control is disabled and the refresh is not restarted, so the
				// camera time text keeps its last value.
				if(dateTimeCam == null) {
					android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(activity)
					.setPositiveButton(R.string.dialog_OK, null).create();
					alertDialog.setMessage(getString(R.string.connection_error_check_and_retry));
					alertDialog.setCancelable(true);
					alertDialog.show();
					spinnerTimeZone.setEnabled(false);
					spinnerDateTimeSync.setEnabled(false);
					checkBoxDST.setEnabled(false);
					spinnerDSTStartWeek.setEnabled(false);
					spinnerDSTStartDay.setEnabled(false);
					spinnerDSTStartMonth.setEnabled(false);
					spinnerDSTStartHour.setEnabled(false);
					spinnerDSTEndWeek.setEnabled(false);
					spinnerDSTEndDay.setEnabled(false);
					spinnerDSTEndMonth.setEnabled(false);
					spinnerDSTEndHour.setEnabled(false);
				} else {
					// An index of -1 from the camera leaves that spinner disabled.
					Utils.updateSpinner(spinnerTimeZone, dateTimeCam.getTimeZoneIndex(), dateTimeCam.getTimeZoneIndex() != -1);
					Utils.updateSpinner(spinnerDateTimeSync, dateTimeCam.getSyncType(), dateTimeCam.getSyncType() != -1);
					Utils.updateSpinner(spinnerDSTStartWeek, dateTimeCam.getDstStartWeek(), true);
					Utils.updateSpinner(spinnerDSTStartDay, dateTimeCam.getDstStartDay(), true);
					Utils.updateSpinner(spinnerDSTStartMonth, dateTimeCam.getDstStartMonth() - 1, true);
					Utils.updateSpinner(spinnerDSTStartHour, dateTimeCam.getDstStartHour(), true);
					Utils.updateSpinner(spinnerDSTEndWeek, dateTimeCam.getDstEndWeek(), true);
					Utils.updateSpinner(spinnerDSTEndDay, dateTimeCam.getDstEndDay(), true);
					Utils.updateSpinner(spinnerDSTEndMonth, dateTimeCam.getDstEndMonth() - 1, true);
					Utils.updateSpinner(spinnerDSTEndHour, dateTimeCam.getDstEndHour(), true);
					checkBoxDST.setEnabled(true);
					checkBoxDST.setChecked(dateTimeCam.isDSTenabled());
					if(refreshHandler != null)
						refreshHandler.removeCallbacks(refreshRun);
					// Created inside onPostExecute, so refreshRun runs on the UI thread and can
					// touch the text view.
					refreshHandler = new Handler();
					refreshHandler.post(refreshRun);
				}
				dialog.dismiss();
				return;
			};
		}.execute();
	}
	
    @Override
    protected void onResume() {
    	// Runs on every resume, so returning to the screen re-reads the camera.
    	load();
		super.onResume();
    }

	@Override
	protected void onPause() {
		// Dialogs are dismissed and the refresh stopped so nothing outlives the visible activity.
		if(dialog != null)
			dialog.dismiss();
		if(refreshHandler != null)
			refreshHandler.removeCallbacks(refreshRun);
		if(confirmDialog != null)
			confirmDialog.dismiss();
		super.onPause();
	}
	
	@Override
    protected void onStop() {
    	if(dialog != null)
    		dialog.dismiss();
    	super.onStop();
    }
	
	@Override
	protected void onDestroy() {
    	if(dialog != null)
    		dialog.dismiss();
		if(refreshHandler != null)
			refreshHandler.removeCallbacks(refreshRun);
		super.onDestroy();
	}
    
	/**
	 * Asks for confirmation first; only the OK button sends anything.
	 */
	public void applySettings(View view) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialogInterface, int which) {
    	    	confirmDialog.dismiss();
    	        switch (which){
    	        case DialogInterface.BUTTON_POSITIVE:
    	        	// For a camera that is not the user's, OK only closes the dialog.
    	        	if(!camera.isMine())
    	        		break;
    	    		dialog.show();
    	    		new AsyncTask<Void, Void, Boolean>() {
						protected Boolean doInBackground(Void... noo) {
		    	        	if ((manualDateTime == null) || (spinnerDateTimeSync.getSelectedItemPosition() == 0)) // Without a manual value, or with the first sync method, send the current time
		    	        		manualDateTime = Calendar.getInstance();
		    	        	// Camera months are 1-based, hence the +1 on the calendar and both
		    	        	// daylight-saving months; reboot runs only if setDateTime returns
		    	        	// true, and the result is true only when both succeed.
		    	        	return (camera.setDateTime(new DateTimeCam(spinnerDateTimeSync.getSelectedItemPosition(),	manualDateTime.get(Calendar.YEAR),
		    	        								  manualDateTime.get(Calendar.MONTH) + 1, manualDateTime.get(Calendar.DAY_OF_MONTH),
		    	        								  manualDateTime.get(Calendar.HOUR_OF_DAY), manualDateTime.get(Calendar.MINUTE), manualDateTime.get(Calendar.SECOND),
		    	        								  checkBoxDST.isChecked(), spinnerTimeZone.getSelectedItemPosition(),
		    	        								  spinnerDSTStartWeek.getSelectedItemPosition(), spinnerDSTStartDay.getSelectedItemPosition(),
		    	        								  spinnerDSTStartMonth.getSelectedItemPosition() + 1, spinnerDSTStartHour.getSelectedItemPosition(),
		    	        								  spinnerDSTEndWeek.getSelectedItemPosition(), spinnerDSTEndDay.getSelectedItemPosition(),
		    	        								  spinnerDSTEndMonth.getSelectedItemPosition() + 1, spinnerDSTEndHour.getSelectedItemPosition()))
		                              				  && camera.reboot());
						};
						protected void onPostExecute(Boolean result) {
							// Success closes the screen; failure shows a toast and leaves the
							// settings in place for another try.
							if(result) {
								dialog.dismiss();
    	        				finish();
							} else {
								dialog.dismiss();
    	    					Toast.makeText(myApp, getString(R.string.set_settings_error), Toast.LENGTH_LONG).show();
							}
							return;
						};
					}.execute();
    	            break;
    	        }
    	    }
    	};
        // A new dialog per call, stored in the field so onPause can dismiss it; the neutral button
        // acts as cancel.
        confirmDialog = new android.app.AlertDialog.Builder(this).create();
        confirmDialog.setCancelable(true);
		confirmDialog.setMessage(getString(R.string.confirm_date_time_set));
		confirmDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, getString(R.string.dialog_OK), dialogClickListener);
		confirmDialog.setButton(android.app.AlertDialog.BUTTON_NEUTRAL, getString(R.string.dialog_cancel), dialogClickListener);
		confirmDialog.show();
	}

	public void onClick(View view) {
		if(view.equals(buttonData)) {
        	if (manualDateTime == null)
        		manualDateTime = Calendar.getInstance();
        	// DatePickerDialog takes a 0-based month like Calendar, so no conversion is needed.
        	DatePickerDialog dpd = new DatePickerDialog(this, this, manualDateTime.get(Calendar.YEAR),
        													manualDateTime.get(Calendar.MONTH),
        													manualDateTime.get(Calendar.DAY_OF_MONTH));
			dpd.show();
		} else if(view.equals(buttonTime)) {
        	if (manualDateTime == null)
        		manualDateTime = Calendar.getInstance();
			TimePickerDialog tpd = new TimePickerDialog(this, this, manualDateTime.get(Calendar.HOUR_OF_DAY),
			                        					manualDateTime.get(Calendar.MINUTE), true);
			tpd.show();
		}
	}
	
	/**
	 * Null until the first successful load; checked before every removeCallbacks.
	 */
	private Handler refreshHandler;
	/**
	 * Reposts itself every 5000 ms until removed; it is only started after dateTimeCam was read as
	 * non-null.
	 */
	private Runnable refreshRun = new Runnable() {
		@Override
		public void run() {
			textViewDateTimeOnCam.setText(dateTimeCam.getDateAndTime());
			refreshHandler.postDelayed(this, 5000);
		}
	};
	private TextView textViewDateTimeOnCam;
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// onClick created manualDateTime before showing the picker; this set keeps the hour,
		// minute and second.
		manualDateTime.set(year, monthOfYear, dayOfMonth);
		buttonData.setText("" + manualDateTime.get(Calendar.DAY_OF_MONTH) + "/" + (manualDateTime.get(Calendar.MONTH) + 1) + "/" + manualDateTime.get(Calendar.YEAR));
	}

	/**
	 * The clicked view is the toggle itself, whose label switches between show and hide.
	 */
	public void toggleDSTAdvanced(View view) {
		if(viewDSTAdvanced.getVisibility() == View.VISIBLE) { 
			((TextView) view).setText(getString(R.string.dst_show_advanced_settings));
			viewDSTAdvanced.setVisibility(View.GONE);
		} else {
			((TextView) view).setText(getString(R.string.dst_hide_advanced_settings));
			viewDSTAdvanced.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Seconds are reset to 0 so the sent time matches the chosen minute; both fields are
		// padded, so 9 and 5 show as "09:05".
		manualDateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
		manualDateTime.set(Calendar.MINUTE, minute);
		manualDateTime.set(Calendar.SECOND, 0);
		String hour;
		if(manualDateTime.get(Calendar.HOUR_OF_DAY) < 10)
			hour = "0" + manualDateTime.get(Calendar.HOUR_OF_DAY);
		else
			hour = "" + manualDateTime.get(Calendar.HOUR_OF_DAY);
		String minut;
		if(manualDateTime.get(Calendar.MINUTE) < 10)
			minut = "0" + manualDateTime.get(Calendar.MINUTE);
		else
			minut = "" + manualDateTime.get(Calendar.MINUTE);
		buttonTime.setText(hour + ":" + minut);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow closes the screen without sending any settings.
		case android.R.id.home: {
	    	finish();
	    	return true;
	    }
		default:
		    return super.onOptionsItemSelected(item);
		}
	}
	
}

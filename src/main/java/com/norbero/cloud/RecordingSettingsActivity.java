/*
 * Lets the user view and change a camera's recording configuration: recording type, recording
 * stream, schedule, pre-alarm and post-alarm lengths, and maximum storage length. onCreate finds
 * the camera through the intent extra or the application's last index, builds every control
 * disabled, and wires the listeners only when camera.isMine() holds. On every resume, load()
 * fetches the storage length and the four scheduling types and schedules in the background, then
 * selects the saved recording type so the listeners can fill the other controls. The Apply button
 * sends the general settings first; the onSuccess callback then writes the recording-specific
 * values in a second background task. openRecSchedule edits the selected type's schedule in memory
 * until settings are applied.
 */
package com.norbero.cloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.norbero.adapters.SettingsAdapter;
import com.norbero.cloudsdk.Camera;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Settings;
import com.norbero.interfaces.ActivityWithSettings;
import com.norbero.utils.Utils;
import com.norbero.view.SeekBarWithValues;
import com.norbero.view.WeekView;

public class RecordingSettingsActivity extends AppCompatActivity implements ActivityWithSettings, CloudDevice.DeviceOperationListener {

    /**
     * Application object that holds the camera list and the last used camera index.
     */
    private MyApplication myApp;
    /**
     * Index into the application's camera list; -1 after reading the intent means no extra was
     * passed.
     */
    private int camIndex;
    private Camera camera;
    /**
     * Settings snapshot taken from the camera; the listeners read per-type stream and post-alarm
     * values from it, and applySettings sends its general fields back unchanged.
     */
    private Settings settings;
    private ActionBar actionBar;
    private Spinner spinnerRecordingType;
    private Spinner spinnerSchedule;
    private Spinner spinnerRecordingStream;
    private Button buttonApplySettings;
    private ImageButton recSchedule;
    private AppCompatDialog scheduleDialog;
    private SeekBarWithValues seekBarPrealarm;
    private SeekBarWithValues seekBarPostalarm;
    private SeekBarWithValues seekBarStorageMaxLength;

    /**
     * Scheduling types loaded by load() for trigger indices 0 to 3 (motion, gpin, pir, audio); the
     * recording type listener uses them as spinnerSchedule positions.
     */
    private int motionSchedulingType;
    private int gpinSchedulingType;
    private int pirSchedulingType;
    private int audioSchedulingType;
    /**
     * Holds -1 until load() finishes; a loaded value of zero or less is treated as a failed fetch
     * and produces an error dialog.
     */
    private int storageMaxLength;
    /**
     * Week schedule markers per trigger, loaded in the background, replaced by the schedule
     * dialog's Apply button, and written to the camera only in onSuccess.
     */
    private String[] motionScheduling;
    private String[] gpinScheduling;
    private String[] pirScheduling;
    private String[] audioScheduling;
    /**
     * One progress dialog shared by load, applySettings and openRecSchedule; onStop and onDestroy
     * dismiss it.
     */
    private ProgressDialog dialog;

    /**
     * Reference to the activity for use inside anonymous classes, where this means the inner
     * object.
     */
    private RecordingSettingsActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording_settings);
        Utils.lockScreenRotation(this);

        // The -1 default marks a missing extra, which triggers the fallback below.
        camIndex = getIntent().getIntExtra(MainActivity.EXTRA_CAM_INDEX, -1);
        myApp = (MyApplication) getApplication();
        activity = this;

        if (camIndex < 0)
            camIndex = myApp.getLastIndex();

        camera = myApp.getCamera(camIndex);
        // Stores the resolved index so that a later launch without the extra opens the same
        // camera.
        myApp.setLastIndex(camIndex);

        settings = camera.getSettings();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.title_recording_settings_activity));
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        // The later call wins, so the up arrow is shown; onOptionsItemSelected handles it through
        // android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setSubtitle(camera.getName() + " - " + getString(R.string.camera));
        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.please_wait));

        buttonApplySettings = (Button) findViewById(R.id.buttonRecordingApply);
        // Every control starts disabled. For an owned camera the Apply button is enabled at the
        // end of onCreate, and the listeners enable the other controls once load() selects a
        // recording type.
        buttonApplySettings.setEnabled(false);
        recSchedule = (ImageButton) findViewById(R.id.buttonRecSchedule);
        recSchedule.setEnabled(false);

        spinnerRecordingType = (Spinner) findViewById(R.id.spinnerRecordingType);
        spinnerRecordingType.setEnabled(false);
        // Positions 0 to 5 of this adapter are the recording type codes used by every switch in
        // this activity, and the chosen position is also sent as the recording type in
        // applySettings.
        SettingsAdapter adapter = new SettingsAdapter(this, R.layout.list_camera_element, getResources().getStringArray(R.array.rec_type_array), true);
        spinnerRecordingType.setAdapter(adapter);

        spinnerRecordingStream = Utils.initSpinner(this, R.id.spinnerRecordingStream, R.array.streams);

        spinnerSchedule = Utils.initSpinner(this, R.id.spinnerSchedule, R.array.schedule_camera_rec);

        seekBarPrealarm = (SeekBarWithValues) findViewById(R.id.seekBarPrealarm);
        seekBarPrealarm.setEnabled(false);
        seekBarPostalarm = (SeekBarWithValues) findViewById(R.id.seekBarPostalarm);
        seekBarPostalarm.setEnabled(false);
        seekBarStorageMaxLength = (SeekBarWithValues) findViewById(R.id.seekBarStorageMaxLength);
        seekBarStorageMaxLength.setEnabled(false);

        storageMaxLength = -1;

        // Listeners are attached only for owned cameras; for other cameras the controls keep the
        // disabled state set above.
        if(camera.isMine()) {
            spinnerRecordingStream.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The current pre-alarm is read first, the bar is zeroed while its maximum
                    // changes, and the value is then written back, but only when the bar is
                    // enabled. The maximum depends on the stream position: 0 gives 107, 1 gives
                    // 69, and any other gives 40.
                    int progress = seekBarPrealarm.getValue();
                    if (seekBarPrealarm.isEnabled())
                        seekBarPrealarm.setValue(0);
                    if (position == 0)
                        seekBarPrealarm.setMax(107);
                    else
                    if (position == 1)
                        seekBarPrealarm.setMax(69);
                    else
                        seekBarPrealarm.setMax(40);
                    if (seekBarPrealarm.isEnabled())
                        seekBarPrealarm.setValue(progress);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }

            });

            spinnerRecordingType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 turns recording off: the stream and schedule controls and all
                    // three bars are reset to 0 and disabled.
                    if (position == 0) {
                        spinnerRecordingStream.setEnabled(false);
                        Utils.updateSpinner(spinnerSchedule, 0, false);
                        seekBarPrealarm.setValue(0);
                        seekBarPrealarm.setEnabled(false);
                        seekBarPostalarm.setValue(0);
                        seekBarPostalarm.setEnabled(false);
                        seekBarStorageMaxLength.setValue(0);
                        seekBarStorageMaxLength.setEnabled(false);
                    } else
                    if (position == 1) {
                        Utils.updateSpinner(spinnerRecordingStream, settings.motionRecStream, camera.isMine());
                        Utils.updateSpinner(spinnerSchedule, motionSchedulingType, camera.isMine());
                        seekBarPrealarm.setValue(0);
                        seekBarPrealarm.setEnabled(false);
                        seekBarPostalarm.setValue(0);
                        seekBarPostalarm.setEnabled(false);
                        // Storage length is seeded from the loaded value only when the bar becomes
                        // enabled. A value the user edits therefore survives a switch between
                        // types 1 to 5, while a visit to type 0 disables the bar and the next type
                        // reloads storageMaxLength.
                        if (!seekBarStorageMaxLength.isEnabled()) {
                            seekBarStorageMaxLength.setValue(storageMaxLength);
                            seekBarStorageMaxLength.setEnabled(true);
                        }
                    } else
                    if (position == 2) {
                        Utils.updateSpinner(spinnerRecordingStream, settings.motionRecStream, camera.isMine());
                        Utils.updateSpinner(spinnerSchedule, motionSchedulingType, camera.isMine());
                        seekBarPrealarm.setValue(settings.preAlarm);
                        seekBarPrealarm.setEnabled(true);
                        seekBarPostalarm.setValue(settings.postAlarmMotion);
                        seekBarPostalarm.setEnabled(true);
                        if (!seekBarStorageMaxLength.isEnabled()) {
                            seekBarStorageMaxLength.setValue(storageMaxLength);
                            seekBarStorageMaxLength.setEnabled(true);
                        }
                    } else
                    if (position == 3) {
                        Utils.updateSpinner(spinnerRecordingStream, settings.gpinRecStream, camera.isMine());
                        Utils.updateSpinner(spinnerSchedule, gpinSchedulingType, camera.isMine());
                        seekBarPrealarm.setValue(settings.preAlarm);
                        seekBarPrealarm.setEnabled(true);
                        seekBarPostalarm.setValue(settings.postAlarmGpin);
                        seekBarPostalarm.setEnabled(true);
                        if (!seekBarStorageMaxLength.isEnabled()) {
                            seekBarStorageMaxLength.setValue(storageMaxLength);
                            seekBarStorageMaxLength.setEnabled(true);
                        }
                    } else
                    if (position == 4) {
                        Utils.updateSpinner(spinnerRecordingStream, settings.pirRecStream, camera.isMine());
                        Utils.updateSpinner(spinnerSchedule, pirSchedulingType, camera.isMine());
                        seekBarPrealarm.setValue(settings.preAlarm);
                        seekBarPrealarm.setEnabled(true);
                        seekBarPostalarm.setValue(settings.postAlarmPir);
                        seekBarPostalarm.setEnabled(true);
                        if (!seekBarStorageMaxLength.isEnabled()) {
                            seekBarStorageMaxLength.setValue(storageMaxLength);
                            seekBarStorageMaxLength.setEnabled(true);
                        }
                    } else
                    if (position == 5) {
                        Utils.updateSpinner(spinnerRecordingStream, settings.audioRecStream, camera.isMine());
                        Utils.updateSpinner(spinnerSchedule, audioSchedulingType, camera.isMine());
                        seekBarPrealarm.setValue(settings.preAlarm);
                        seekBarPrealarm.setEnabled(true);
                        seekBarPostalarm.setValue(settings.postAlarmAudio);
                        seekBarPostalarm.setEnabled(true);
                        if (!seekBarStorageMaxLength.isEnabled()) {
                            seekBarStorageMaxLength.setValue(storageMaxLength);
                            seekBarStorageMaxLength.setEnabled(true);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

            });

            spinnerSchedule.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Schedule position 0 disables the button that opens the week schedule editor;
                    // any other position enables it.
                    if (position == 0) {
                        recSchedule.setEnabled(false);
                    } else {
                        recSchedule.setEnabled(true);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

            });
            buttonApplySettings.setEnabled(true);
        }
    }

    /**
     * Fetches the recording data with blocking camera calls off the UI thread, then updates the
     * controls in onPostExecute on the UI thread.
     */
    private void load() {
        dialog.show();
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                storageMaxLength = camera.getStorageMaxLength();

                // Arguments 0 to 3 select motion, gpin, pir and audio; the same order holds for
                // getScheduling.
                motionSchedulingType = camera.getSchedulingType(0);
                gpinSchedulingType = camera.getSchedulingType(1);
                pirSchedulingType = camera.getSchedulingType(2);
                audioSchedulingType = camera.getSchedulingType(3);
                motionScheduling = camera.getScheduling(0);
                gpinScheduling = camera.getScheduling(1);
                pirScheduling = camera.getScheduling(2);
                audioScheduling = camera.getScheduling(3);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                // A failed fetch only shows a dialog; the recording type is still selected below.
                if(storageMaxLength <= 0) {
                    AlertDialog errorDialog = new AlertDialog.Builder(activity).
                            setPositiveButton(R.string.dialog_OK, null).create();
                    errorDialog.setMessage(getString(R.string.get_settings_error));
                    errorDialog.setCancelable(true);
                    errorDialog.show();
                }
                // This runs after the fetch, so the recording type listener, when it reacts to
                // this selection, reads the freshly loaded scheduling types and storage length.
                Utils.updateSpinner(spinnerRecordingType, settings.recType, camera.isMine());
                dialog.dismiss();
            }

        }.execute();
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so the camera's values are fetched again each time the screen
        // returns to the foreground.
        load();
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Dismisses the progress dialog so its window does not outlive the activity.
        if(dialog!=null)
            dialog.dismiss();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if(dialog!=null)
            dialog.dismiss();
        super.onDestroy();
    }

    /**
     * Click handler that takes a View. For an owned camera the general settings go through
     * setSettings with this as the listener, and the result arrives in onSuccess or onError.
     */
    public void applySettings(View view) {
        dialog.show();
        if(camera.isMine()) {
            camera.setSettings(settings.quality, settings.orientation, spinnerRecordingType.getSelectedItemPosition(), settings.motionSensitivity, null, "", settings.wifiEnc, settings.wifiType, this);
        }
        else
            onSuccess();
    }

    @Override
    public void onSuccess() {
        // Widget values are read here on the UI thread into final locals, because the background
        // task must not touch the views.
        if(camera.isMine()) {
            final int recordingType = spinnerRecordingType.getSelectedItemPosition();
            final int recordingStream = spinnerRecordingStream.getSelectedItemPosition();
            final int maxStorage = seekBarStorageMaxLength.getValue();
            final int prealarm = seekBarPrealarm.getValue();
            final int postalarm = seekBarPostalarm.getValue();
            final int schedulingType = spinnerSchedule.getSelectedItemPosition();
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    Boolean result;
                    // Each chain of && stops at the first call that returns false. For example, if
                    // setStorageMaxLength fails, the scheduling type and schedule are not sent,
                    // the result is false, and onPostExecute goes to onError.
                    switch (recordingType) {
                        // Type 0 turns recording off, so only the recording type already sent
                        // through setSettings is needed.
                        case 0:
                            result = true;
                            break;
                        // Type 1 sends pre-alarm and post-alarm as 0, whatever the disabled bars
                        // show.
                        case 1:
                            result = camera.setPrePostStreamRec(recordingType, 0, 0, recordingStream) &&
                                    camera.setStorageMaxLength(maxStorage) &&
                                    camera.setSchedulingType(recordingType, schedulingType) &&
                                    camera.setScheduling(recordingType, motionScheduling);
                            break;
                        // Types 1 and 2 both write the motion schedule; types 3, 4 and 5 write the
                        // gpin, pir and audio schedules.
                        case 2:
                            result = camera.setPrePostStreamRec(recordingType, prealarm, postalarm, recordingStream) &&
                                    camera.setStorageMaxLength(maxStorage) &&
                                    camera.setSchedulingType(recordingType, schedulingType) &&
                                    camera.setScheduling(recordingType, motionScheduling);
                            break;
                        case 3:
                            result = camera.setPrePostStreamRec(recordingType, prealarm, postalarm, recordingStream) &&
                                    camera.setStorageMaxLength(maxStorage) &&
                                    camera.setSchedulingType(recordingType, schedulingType) &&
                                    camera.setScheduling(recordingType, gpinScheduling);
                            break;
                        case 4:
                            result = camera.setPrePostStreamRec(recordingType, prealarm, postalarm, recordingStream) &&
                                    camera.setStorageMaxLength(maxStorage) &&
                                    camera.setSchedulingType(recordingType, schedulingType) &&
                                    camera.setScheduling(recordingType, pirScheduling);
                            break;
                        case 5:
                            result = camera.setPrePostStreamRec(recordingType, prealarm, postalarm, recordingStream) &&
                                    camera.setStorageMaxLength(maxStorage) &&
                                    camera.setSchedulingType(recordingType, schedulingType) &&
                                    camera.setScheduling(recordingType, audioScheduling);
                            break;
                        default:
                            result = true;
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // On success the activity closes; on failure onError dismisses the dialog,
                    // shows a toast and also closes the activity.
                    if (result) {
                        dialog.dismiss();
                        finish();
                    } else
                        onError();
                }
            }.execute();
        }
    }

    @Override
    public void onError() {
        dialog.dismiss();
        // The toast uses the application context, so it stays on screen after finish() closes the
        // activity.
        Toast.makeText(myApp,getString(R.string.set_settings_error),Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public Settings getSettings() {
        // Gives ActivityWithSettings users the same Settings object this screen edits.
        return settings;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen; every other item goes to the superclass.
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Click handler for the schedule button. The dialog is created here, its layout and window
     * size are set in the background task, and onPostExecute fills the markers, wires the buttons
     * and shows it.
     */
    public void openRecSchedule(View view) {
        dialog.show();
        scheduleDialog = new AppCompatDialog(activity);
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                scheduleDialog.setContentView(R.layout.week_schedule_dialog);
                scheduleDialog.setTitle(getString(R.string.scheduling));
                scheduleDialog.setCancelable(true);

                // Specify the layout size of this dialog
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(scheduleDialog.getWindow().getAttributes());
                // MATCH_PARENT in both directions makes the schedule dialog fill the window.
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                scheduleDialog.getWindow().setAttributes(lp);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                dialog.dismiss();
                // Types 1 and 2 share the motion schedule. Type 0 matches no case, so the week
                // view keeps its layout markers.
                switch (spinnerRecordingType.getSelectedItemPosition()) {
                    case 1:
                    case 2:
                        ((WeekView)scheduleDialog.findViewById(R.id.weekView)).setMarkers(motionScheduling);
                        break;
                    case 3:
                        ((WeekView)scheduleDialog.findViewById(R.id.weekView)).setMarkers(gpinScheduling);
                        break;
                    case 4:
                        ((WeekView)scheduleDialog.findViewById(R.id.weekView)).setMarkers(pirScheduling);
                        break;
                    case 5:
                        ((WeekView)scheduleDialog.findViewById(R.id.weekView)).setMarkers(audioScheduling);
                        break;
                }
                // Cancel only closes the dialog, so the schedule arrays keep their previous
                // markers.
                scheduleDialog.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (scheduleDialog != null) {
                            scheduleDialog.dismiss();
                        }
                    }
                });
                scheduleDialog.findViewById(R.id.buttonApply).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (scheduleDialog != null) {
                            // Apply copies the edited markers into the array for the selected
                            // recording type. The array is sent to the camera only when the
                            // settings are applied; leaving the screen without applying loses the
                            // edit.
                            switch (spinnerRecordingType.getSelectedItemPosition()) {
                                case 1:
                                case 2:
                                    motionScheduling = ((WeekView)scheduleDialog.findViewById(R.id.weekView)).getMarkers();
                                    break;
                                case 3:
                                    gpinScheduling = ((WeekView)scheduleDialog.findViewById(R.id.weekView)).getMarkers();
                                    break;
                                case 4:
                                    pirScheduling = ((WeekView)scheduleDialog.findViewById(R.id.weekView)).getMarkers();
                                    break;
                                case 5:
                                    audioScheduling = ((WeekView)scheduleDialog.findViewById(R.id.weekView)).getMarkers();
                                    break;
                            }
                            scheduleDialog.dismiss();
                        }
                    }
                });
                scheduleDialog.show();
            }

        }.execute();
    }

}

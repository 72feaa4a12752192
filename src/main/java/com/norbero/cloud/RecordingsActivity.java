/*
 * Shows one day's recordings of the camera at cameraIndex in MyApplication. search reads them on a
 * background task and lists them as time ranges with their type; a tap plays one. The day is kept
 * in a UTC Calendar and all times are formatted in UTC, so the list, the date button and the start
 * sent to VideoActivity agree. Picking a date updates the button and searches at once, and the
 * events-only box is read only when a search starts.
 */
package com.norbero.cloud;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norbero.cloudsdk.Camera;
import com.norbero.cloudsdk.Nvr;
import com.norbero.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A camera's recordings of a day, events and continuous. With SEARCH_EVENTS_NOW today's events are
 * searched at once. A recording is played in VideoActivity from its start.
 */
public class RecordingsActivity extends AppCompatActivity {

    public static final String EXTRA_SEARCH_EVENTS_NOW = "it.csp.urmetplayer.SEARCH_EVENTS_NOW";

    private MyApplication myApp;
    private Camera camera;
    private int cameraIndex;
    private final Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    private ListView list;
    private CheckBox eventsOnly;
    private final SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss", Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp = (MyApplication) getApplication();
        myApp.useLanguage();
        setContentView(R.layout.activity_recordings);
        Utils.lockScreenRotation(this);
        // Without the extra, the application's last index is used.
        cameraIndex = getIntent().getIntExtra(MainActivity.EXTRA_CAM_INDEX, myApp.getLastIndex());
        camera = myApp.getCamera(cameraIndex);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.title_recordings_activity);
        getSupportActionBar().setSubtitle(camera.getName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The formatter is built in the device's zone; switching it to UTC puts its times on the
        // same clock as day.
        time.setTimeZone(day.getTimeZone());

        list = (ListView) findViewById(R.id.listViewRecordings);
        View empty = LayoutInflater.from(this).inflate(R.layout.list_empty_element, (ViewGroup) list.getParent(), false);
        ((TextView) empty.findViewById(R.id.textViewEmptyList)).setText(R.string.empty_recording_list);
        ((ViewGroup) list.getParent()).addView(empty);
        // The empty view is added to the list's parent so the ListView shows it whenever the
        // adapter has no rows, including after a failed search.
        list.setEmptyView(empty);
        eventsOnly = (CheckBox) findViewById(R.id.checkBoxEventsOnly);
        showDay();

        if (getIntent().getBooleanExtra(EXTRA_SEARCH_EVENTS_NOW, false)) {
            eventsOnly.setChecked(true);
            search(null);
        }
    }

    private void showDay() {
        SimpleDateFormat date = new SimpleDateFormat("d/M/yyyy", Locale.US);
        date.setTimeZone(day.getTimeZone());
        ((Button) findViewById(R.id.buttonRecordingsDay)).setText(date.format(day.getTime()));
    }

    public void pickDay(View view) {
        // The picker opens on the day currently shown.
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
                // The picker gives a 0-based month, as Calendar uses, so it is set unchanged; the
                // time of day is left as it was.
                day.set(year, month, dayOfMonth);
                showDay();
                search(null);
            }
        }, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)).show();
    }

    /** Reads the day's recordings from the camera. */
    public void search(View view) {
        // Calendar months are 0-based, so +1 gives 1 to 12 for the camera; the values are copied
        // before the task starts, so a later date change cannot alter this search.
        final int year = day.get(Calendar.YEAR), month = day.get(Calendar.MONTH) + 1, dayOfMonth = day.get(Calendar.DAY_OF_MONTH);
        final boolean events = eventsOnly.isChecked();
        new AsyncTask<Void, Void, Camera.Recording[]>() {
            @Override
            protected Camera.Recording[] doInBackground(Void... params) {
                return camera.getRecordings(year, month, dayOfMonth);
            }

            @Override
            protected void onPostExecute(Camera.Recording[] result) {
                if (result == null) {
                    Toast.makeText(myApp, R.string.toast_connection_error, Toast.LENGTH_LONG).show();
                    // A null result means the read failed; an empty array lets the list clear and
                    // show its empty view.
                    result = new Camera.Recording[0];
                }
                final List<Camera.Recording> shown = new ArrayList<>();
                List<String> rows = new ArrayList<>();
                for (Camera.Recording r : result) {
                    // With events only ticked, every recording of type continuous is left out.
                    if (!events || !r.type.equals("continuous")) {
                        shown.add(r);
                        // start and end are in seconds, hence the factor 1000 for Date.
                        rows.add(time.format(new Date(r.start * 1000)) + " - " + time.format(new Date(r.end * 1000)) + "  " + r.type);
                    }
                }
                // shown and rows are filled together, so a row's position is the index of its
                // recording in shown.
                list.setAdapter(new ArrayAdapter<>(RecordingsActivity.this, android.R.layout.simple_list_item_1, rows));
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        play(shown.get(position));
                    }
                });
            }
        }.execute();
    }

    private void play(Camera.Recording recording) {
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        start.setTimeInMillis(recording.start * 1000);
        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra(MainActivity.EXTRA_CAM_INDEX, cameraIndex);
        // Seconds since midnight UTC of the start: 13:05:20 gives 13*3600 + 5*60 + 20 = 47120.
        intent.putExtra(Nvr.EXTRA_NVR_REC, start.get(Calendar.HOUR_OF_DAY) * 3600 + start.get(Calendar.MINUTE) * 60
                + start.get(Calendar.SECOND));
        intent.putExtra(Nvr.EXTRA_NVR_REC_YEAR, start.get(Calendar.YEAR));
        // Month is made 1-based again, as in search.
        intent.putExtra(Nvr.EXTRA_NVR_REC_MONTH, start.get(Calendar.MONTH) + 1);
        intent.putExtra(Nvr.EXTRA_NVR_REC_DAY, start.get(Calendar.DAY_OF_MONTH));
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

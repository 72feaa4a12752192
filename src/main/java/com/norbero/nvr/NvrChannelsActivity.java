/*
 * The list shown depends on two fields, channel and day, each -1 until chosen; pick, onBackPressed
 * and the NVR callbacks all branch on them in that order. Picking a row moves one level down, and
 * the month and day levels ask the NVR with queryRecByMonth or queryRecByDay. The answers come
 * back through recByMonth and recByDay, are moved to the UI thread, and are ignored when they no
 * longer match what is shown. The listeners set in onCreate are cleared in onDestroy.
 */
package com.norbero.nvr;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norbero.cloud.MainActivity;
import com.norbero.cloud.MyApplication;
import com.norbero.cloud.R;
import com.norbero.cloud.VideoActivity;
import com.norbero.cloudsdk.Device;
import com.norbero.cloudsdk.Nvr;
import com.norbero.utils.Utils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The channels of an NVR that the user may see. A channel opens live in VideoActivity; in
 * recordings mode it lists the days of a month with recordings, a day lists its recordings, and
 * a recording plays from its start. Dates are UTC, as the NVR keeps them. The result is RESULT_OK
 * when the NVR was not ready, so the main screen reloads it.
 */
public class NvrChannelsActivity extends AppCompatActivity implements Nvr.QueryRecByMonthListener,
        Nvr.QueryRecByDayListener {

    private MyApplication myApp;
    private Nvr nvr;
    private int nvrIndex;
    private ListView list;
    private TextView empty;
    private ToggleButton recordingsMode;
    /** Shown level: the channels, the days of a month, or a day's recordings. */
    private List<Integer> channels;
    /**
     * Stays -1 while the channel list is shown; otherwise it holds the real channel number, not a
     * row position.
     */
    private int channel = -1;
    /**
     * Starts at the current month in UTC; only its year and month are read, and previousMonth and
     * nextMonth step it.
     */
    private final Calendar month = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    /**
     * Day numbers in row order, so a row position maps straight to a day of the month.
     */
    private List<Integer> days;
    /**
     * Stays -1 until a day is picked; a value of 0 or more means the recordings of that day are
     * shown.
     */
    private int day = -1;
    /**
     * One entry per recording start, in row order: {type, year, month, day, hour, minute, second}.
     */
    private final List<int[]> recordings = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp = (MyApplication) getApplication();
        myApp.useLanguage();
        setContentView(R.layout.activity_nvr_channels);
        Utils.lockScreenRotation(this);
        // Without the extra, the device last opened is used.
        nvrIndex = getIntent().getIntExtra(MainActivity.EXTRA_CAM_INDEX, myApp.getLastIndex());
        // The cast needs the device at this index to be an Nvr; any other type throws
        // ClassCastException here.
        nvr = (Nvr) myApp.getDevice(nvrIndex);
        myApp.setLastIndex(nvrIndex);
        if (nvr.getState() != Device.State.READY) {
            setResult(RESULT_OK);
        }
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(nvr.getName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        nvr.setQueryRecByMonthListener(this);
        nvr.setQueryRecByDayListener(this);

        recordingsMode = (ToggleButton) findViewById(R.id.toggleRecordings);
        list = (ListView) findViewById(R.id.listViewNvr);
        // The empty view goes into the list's parent. show changes its text per level, so it also
        // reads as a waiting message while a query is pending.
        View emptyView = LayoutInflater.from(this).inflate(R.layout.list_empty_element, (ViewGroup) list.getParent(), false);
        empty = (TextView) emptyView.findViewById(R.id.textViewEmptyList);
        ((ViewGroup) list.getParent()).addView(emptyView);
        list.setEmptyView(emptyView);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pick(position);
            }
        });

        channels = new ArrayList<>();
        // The owner sees every channel; anyone else sees only channels whose getAcl is true.
        // Example: 4 channels with access to 1 and 3 gives channels [1, 3] and rows "Channel 2"
        // and "Channel 4".
        for (int i = 0; i < nvr.getChannels(); i++) {
            if (nvr.isMine() || nvr.getAcl(i)) {
                channels.add(i);
            }
        }
        showChannels();
    }

    @Override
    protected void onDestroy() {
        nvr.setQueryRecByMonthListener(null);
        nvr.setQueryRecByDayListener(null);
        super.onDestroy();
    }

    private void show(List<String> rows, int emptyText) {
        empty.setText(emptyText);
        // A new adapter replaces the old one each time, so every call redraws the whole list.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    private void showChannels() {
        channel = -1;
        recordingsMode.setVisibility(View.VISIBLE);
        findViewById(R.id.monthBar).setVisibility(View.GONE);
        List<String> rows = new ArrayList<>();
        for (int c : channels) {
            rows.add(getString(R.string.channel) + " " + (c + 1));
        }
        show(rows, R.string.empty_channel_list);
    }

    /** Asks the NVR for the days of the month with recordings of the channel. */
    private void showMonth() {
        // Leaving the day level here lets onBackPressed from a day land on the month again.
        day = -1;
        days = new ArrayList<>();
        recordingsMode.setVisibility(View.GONE);
        findViewById(R.id.monthBar).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.textViewMonth)).setText(
                new DateFormatSymbols(getResources().getConfiguration().locale).getMonths()[month.get(Calendar.MONTH)] + " " + month.get(Calendar.YEAR));
        show(new ArrayList<String>(), R.string.empty_recording_month);
        // Calendar months run 0-11 while the NVR takes 1-12, so March, MONTH 2, is sent as 3.
        nvr.queryRecByMonth(channel, true, true, month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1);
    }

    private void showDay() {
        // recByDay adds one recording per call, so the list of the last day must be emptied first.
        recordings.clear();
        findViewById(R.id.monthBar).setVisibility(View.GONE);
        show(new ArrayList<String>(), R.string.empty_recording_list);
        nvr.queryRecByDay(channel, true, true, month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1, day);
    }

    private void pick(int position) {
        if (channel < 0) {
            channel = channels.get(position);
            if (recordingsMode.isChecked()) {
                showMonth();
            } else {
                Intent intent = new Intent(this, VideoActivity.class);
                intent.putExtra(MainActivity.EXTRA_CAM_INDEX, nvrIndex);
                intent.putExtra(Nvr.EXTRA_NVR_CHANNEL, channel);
                // Reset at once so that, back from the video, the screen is still at channel
                // level.
                channel = -1;
                startActivity(intent);
            }
        } else if (day < 0) {
            day = days.get(position);
            showDay();
        } else {
            int[] r = recordings.get(position);
            Intent intent = new Intent(this, VideoActivity.class);
            intent.putExtra(MainActivity.EXTRA_CAM_INDEX, nvrIndex);
            intent.putExtra(Nvr.EXTRA_NVR_CHANNEL, channel);
            // The start as seconds after midnight: 13:05:20 gives 13*3600 + 5*60 + 20 = 47120.
            intent.putExtra(Nvr.EXTRA_NVR_REC, r[4] * 3600 + r[5] * 60 + r[6]);
            intent.putExtra(Nvr.EXTRA_NVR_REC_YEAR, r[1]);
            intent.putExtra(Nvr.EXTRA_NVR_REC_MONTH, r[2]);
            intent.putExtra(Nvr.EXTRA_NVR_REC_DAY, r[3]);
            startActivity(intent);
        }
    }

    public void previousMonth(View view) {
        // Calendar.add rolls the year over, so January minus one month is December of the year
        // before.
        month.add(Calendar.MONTH, -1);
        showMonth();
    }

    public void nextMonth(View view) {
        month.add(Calendar.MONTH, 1);
        showMonth();
    }

    /** Bit n-1 of the mask marks day n. */
    @Override
    public void recByMonth(final int yearUtc, final int monthUtc, final int dayBitmask) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Ignores an answer that arrives after a day was opened, after going back to the
                // channels, or for a month other than the one now shown.
                if (day >= 0 || channel < 0 || yearUtc != month.get(Calendar.YEAR) || monthUtc != month.get(Calendar.MONTH) + 1) {
                    return;
                }
                days.clear();
                List<String> rows = new ArrayList<>();
                // Only bits 0 to 30 are read. Example: mask 5 (binary 101) gives days 1 and 3.
                for (int d = 1; d <= 31; d++) {
                    if ((dayBitmask & 1 << (d - 1)) != 0) {
                        days.add(d);
                        rows.add(d + "/" + monthUtc + "/" + yearUtc);
                    }
                }
                show(rows, R.string.empty_recording_month);
            }
        });
    }

    @Override
    public void recByDay(final int type, final int yearUtcStart, final int monthUtcStart, final int dayUtcStart,
                         final int hourUtcStart, final int minUtcStart, final int secUtcStart, int yearUtcEnd,
                         int monthUtcEnd, int dayUtcEnd, final int hourUtcEnd, final int minUtcEnd, final int secUtcEnd) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the day number is compared, so an answer for another day is ignored.
                if (day != dayUtcStart) {
                    return;
                }
                // Recordings stay in the order the callbacks arrive, and the whole list is rebuilt
                // after each one.
                recordings.add(new int[]{type, yearUtcStart, monthUtcStart, dayUtcStart, hourUtcStart, minUtcStart, secUtcStart});
                String[] types = getResources().getStringArray(R.array.rec_type_array);
                List<String> rows = new ArrayList<>();
                for (int[] r : recordings) {
                    // A row reads like "08:30:00  " plus the type name; a type outside the string
                    // array gets an empty name.
                    rows.add(String.format(Locale.US, "%02d:%02d:%02d  %s", r[4], r[5], r[6],
                            r[0] >= 0 && r[0] < types.length ? types[r[0]] : ""));
                }
                show(rows, R.string.empty_recording_list);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Goes up one level, the day to its month and the month to the channels; only from the
        // channels does it leave the screen.
        if (day >= 0) {
            showMonth();
        } else if (channel >= 0) {
            showChannels();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like the back key, level by level.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

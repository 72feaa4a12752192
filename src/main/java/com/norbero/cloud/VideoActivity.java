/*
 * Plays a device's live video, or a recording from a chosen second, in a VideoView, and drives
 * audio, snapshots, local recording, stream choice, PTZ and image settings from buttons. onCreate
 * reads the device index, channel and whether playback was asked for, hides controls that do not
 * apply, and in playback tracks frame timestamps in playedUntil. onResume sizes the view and
 * restarts the stream, preparing the recording's start first; onPause ends recording, audio and
 * the stream. Setting buttons open the overlay, whose onChange applies the choice to the device.
 */
package com.norbero.cloud;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Device;
import com.norbero.cloudsdk.Nvr;
import com.norbero.cloudsdk.VideoListener;
import com.norbero.cloudsdk.VideoView;
import com.norbero.utils.Utils;
import com.norbero.view.InVideoSettingsView;

import java.util.Locale;

/**
 * Plays one device, or one NVR channel, live or from a recording: the device at
 * CAM_INDEX_MESSAGE, the channel of Nvr.EXTRA_NVR_CHANNEL, and, when Nvr.EXTRA_NVR_REC gives the
 * second of the day (UTC) to start from, the recording of the day in Nvr.EXTRA_NVR_REC_DAY, _MONTH
 * and _YEAR. Audio, snapshot, recording, stream, PTZ and, for a camera, the image settings.
 */
public class VideoActivity extends AppCompatActivity implements VideoListener,
        InVideoSettingsView.OnSettingChangedListener {

    private MyApplication myApp;
    private CloudDevice device;
    private int channel;
    private boolean playback;
    /** The recording's year, month, day, hour, minute and second (UTC) last shown. */
    private int[] playedUntil;
    private VideoView videoView;
    private InVideoSettingsView overlay;
    private ToggleButton audio, record;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp = (MyApplication) getApplication();
        myApp.useLanguage();
        setContentView(R.layout.activity_video);
        Utils.lockScreenRotation(this);
        int index = getIntent().getIntExtra(MainActivity.EXTRA_CAM_INDEX, myApp.getLastIndex());
        device = myApp.getDevice(index);
        // The opened device becomes the app's last index, which screens started without an index
        // fall back to.
        myApp.setLastIndex(index);
        channel = getIntent().getIntExtra(Nvr.EXTRA_NVR_CHANNEL, 0);
        // Playback is chosen by whether the extra is present, not by its value, so second 0 still
        // means playback from the start of the day.
        playback = getIntent().hasExtra(Nvr.EXTRA_NVR_REC);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(device.getName());
        if (device instanceof Nvr) {
            getSupportActionBar().setSubtitle(getString(R.string.channel) + " " + (channel + 1));
        }

        videoView = (VideoView) findViewById(R.id.videoView);
        if (!playback) {
            // Only live video gets this timeout; playback keeps the view's own setting.
            videoView.setVideoTimeout(10);
        }
        overlay = (InVideoSettingsView) findViewById(R.id.overlaySettings);
        overlay.setOnSettingChangedListener(this);
        audio = (ToggleButton) findViewById(R.id.videoAudio);
        record = (ToggleButton) findViewById(R.id.videoRecord);
        // PTZ shows only for live video of a PTZ channel; image settings only for live video of a
        // device that is not an Nvr and is the user's.
        findViewById(R.id.videoPtz).setVisibility(device.isPtz(channel) && !playback ? View.VISIBLE : View.GONE);
        findViewById(R.id.videoImageSettings).setVisibility(!(device instanceof Nvr) && device.isMine() && !playback
                ? View.VISIBLE : View.GONE);
        // The stream button is hidden only for a device that is not an Nvr when the app runs in
        // that one flavour.
        findViewById(R.id.videoStream).setVisibility(
                myApp.getFlavour() == MyApplication.AppFlavour.BITRONVIDEO_CLOUD && !(device instanceof Nvr) ? View.GONE : View.VISIBLE);

        if (playback) {
            // The second of the day splits into time fields: 45296 gives 45296/3600 = 12 hours,
            // 45296/60 = 754 and 754 % 60 = 34 minutes, and 45296 % 60 = 56 seconds, so 12:34:56.
            int second = getIntent().getIntExtra(Nvr.EXTRA_NVR_REC, 0);
            playedUntil = new int[]{getIntent().getIntExtra(Nvr.EXTRA_NVR_REC_YEAR, 0),
                    getIntent().getIntExtra(Nvr.EXTRA_NVR_REC_MONTH, 0), getIntent().getIntExtra(Nvr.EXTRA_NVR_REC_DAY, 0),
                    second / 3600, second / 60 % 60, second % 60};
            final TextView time = (TextView) findViewById(R.id.videoTime);
            // The device calls back from its streaming thread, so the update is posted to the UI
            // thread, and playedUntil then holds the last frame shown, which preparePlayback
            // resumes from.
            device.setVideoFrameTimestampListener(new CloudDevice.VideoFrameTimestampListener() {
                @Override
                public void onFrameReceived(final int year, final int month, final int day, final int hour,
                                            final int minute, final int second) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            playedUntil = new int[]{year, month, day, hour, minute, second};
                            // Locale.US keeps the digits ASCII whatever language the app uses;
                            // minutes and seconds are padded to two digits, day and month are not.
                            time.setText(String.format(Locale.US, "%d/%d/%d %02d:%02d:%02d UTC", day, month, year,
                                    hour, minute, second));
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        View frame = findViewById(R.id.videoFrame);
        // The frame may not be laid out yet and report 0, so the screen width and a 16:9 height
        // from it act as a floor: a 1080-pixel-wide screen gives at least 1080 by 1080*9/16 = 607.
        videoView.initView(this, device, Math.max(frame.getWidth(), getResources().getDisplayMetrics().widthPixels),
                Math.max(frame.getHeight(), getResources().getDisplayMetrics().widthPixels * 9 / 16),
                channel, false, false, true);
        findViewById(R.id.videoProgress).setVisibility(View.VISIBLE);
        // Must run before restartVideo, so that the new stream opens at playedUntil rather than
        // live.
        preparePlayback();
        videoView.restartVideo();
    }

    /** A recording goes on from the last frame shown: stopping its stream made the device live. */
    private void preparePlayback() {
        if (playback) {
            device.prepareVideoPlayback(playedUntil[0], playedUntil[1], playedUntil[2], playedUntil[3],
                    playedUntil[4], playedUntil[5]);
        }
    }

    @Override
    protected void onPause() {
        // Recording and audio are ended and their toggles unchecked here, so after onResume the
        // buttons match what is really running.
        if (record.isChecked()) {
            record.setChecked(false);
            videoView.stopRecording(null);
        }
        if (audio.isChecked()) {
            audio.setChecked(false);
            videoView.stopAudio();
        }
        // The device list shows the last live frame.
        if (!playback) {
            videoView.saveThumbnail(null);
        }
        videoView.stopVideo(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (playback) {
            // The listener holds this activity and its TextView; clearing it stops the device from
            // calling into a destroyed screen.
            device.setVideoFrameTimestampListener(null);
        }
        super.onDestroy();
    }

    public void toggleAudio(View view) {
        if (audio.isChecked()) {
            videoView.startAudio();
        } else {
            videoView.stopAudio();
        }
    }

    public void snapshot(View view) {
        if (!videoView.saveSnapshot(null)) {
            Toast.makeText(this, R.string.toast_error_snapshot, Toast.LENGTH_SHORT).show();
        }
    }

    public void record(View view) {
        if (record.isChecked()) {
            videoView.startRecording();
            Toast.makeText(this, R.string.recording_started, Toast.LENGTH_SHORT).show();
        } else {
            videoView.stopRecording(null);
            Toast.makeText(this, R.string.recording_stopped, Toast.LENGTH_SHORT).show();
        }
    }

    /** Nvr streams are 0 main to 2 mobile; camera streams 3 high to 1 low. */
    public void changeStream(View view) {
        int stream = videoView.getStream();
        // Both kinds of device index one array: an Nvr stream is used as it is, while a camera's
        // stream 3 becomes item 0 and stream 1 becomes item 2.
        int selected = device instanceof Nvr ? stream : 3 - stream;
        show(getString(R.string.button_change_channel), getResources().getStringArray(R.array.nvr_streams), selected,
                InVideoSettingsView.LiveSettings.STREAM);
    }

    public void ptz(View view) {
        // The button's tag must name a PtzDirection constant; any other text makes valueOf throw
        // IllegalArgumentException.
        device.ptzCommand(channel, Device.PtzDirection.valueOf((String) view.getTag()));
    }

    /** The camera's image settings, each offered with its present value. */
    public void imageSetting(View view) {
        // The tag must name a LiveSettings constant, as for PTZ; each case pairs a choice array
        // with the device's current value as the selected item.
        InVideoSettingsView.LiveSettings setting = InVideoSettingsView.LiveSettings.valueOf((String) view.getTag());
        int choices, value;
        switch (setting) {
            case EXPOSURE:
                choices = R.array.exposure_values;
                value = device.getExposure();
                break;
            case NIGHT_EXPOSURE:
                choices = R.array.night_exposure_values;
                value = device.getNightExposure();
                break;
            case ICR_LED:
                choices = R.array.icr_led_values;
                value = device.getIcrLed();
                break;
            case GPOUT:
                choices = R.array.off_on;
                value = device.getGpout();
                break;
            case AUTO_IRIS:
                choices = R.array.off_on;
                value = device.getAutoIris();
                break;
            case MAX_GAIN:
                choices = R.array.max_gain_values;
                value = device.getMaxGain();
                break;
            // QUALITY, and any other setting, falls here and offers the streams array with the
            // device's quality selected.
            default:
                choices = R.array.streams;
                value = device.getQuality();
                break;
        }
        // The button's own text becomes the overlay title, so each image-setting button must be a
        // TextView.
        show(((TextView) view).getText().toString(), getResources().getStringArray(choices), value, setting);
    }

    private void show(String title, String[] choices, int selected, InVideoSettingsView.LiveSettings setting) {
        // The overlay is always laid out for normal portrait, whatever the device's orientation.
        overlay.setContent(title, choices, selected, setting, MyApplication.ORIENTATION_PORTRAIT_NORMAL);
        overlay.setVisibility(View.VISIBLE);
    }

    @Override
    public void onChange(int oldValue, int newValue, InVideoSettingsView.LiveSettings parameter) {
        switch (parameter) {
            case STREAM:
                // The stream is stopped and playback prepared before the change, so a recording
                // resumes at playedUntil on the new stream rather than going live.
                videoView.stopVideo(false);
                preparePlayback();
                // The chosen item maps back as in changeStream: for a camera, item 0 gives stream
                // 3 and item 2 gives stream 1.
                videoView.changeStream(device instanceof Nvr ? newValue : 3 - newValue);
                findViewById(R.id.videoProgress).setVisibility(View.VISIBLE);
                break;
            case EXPOSURE:
                device.setExposure(newValue);
                break;
            case NIGHT_EXPOSURE:
                device.setNightExposure(newValue);
                break;
            case ICR_LED:
                device.setIcrLed(newValue);
                break;
            case GPOUT:
                device.setGpout(newValue);
                break;
            case AUTO_IRIS:
                device.setAutoIris(newValue);
                break;
            case MAX_GAIN:
                device.setMaxGain(newValue);
                break;
            case QUALITY:
                device.setQuality(newValue);
                break;
        }
        // Any choice hides the overlay; after a stream change the progress spinner stays until
        // videoReady.
        overlay.setVisibility(View.INVISIBLE);
    }

    @Override
    public void videoReady(VideoView v) {
        // VideoView reports from its own thread, so the view change is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.videoProgress).setVisibility(View.GONE);
            }
        });
    }

    /** The stream stopped: it is started again, unless a recording came to its end. */
    @Override
    public void videoError(VideoView v) {
        // A finishing activity is not restarted, and neither is playback, since the stream also
        // stops when a recording ends.
        if (!playback && !isFinishing()) {
            videoView.restartVideo();
        }
    }

    @Override
    public void videoFatalError(VideoView v) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.videoProgress).setVisibility(View.GONE);
                Toast.makeText(myApp, R.string.camera_not_working, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void snapshotSaved(Uri uri) {
        toast(R.string.toast_saved_snapshot);
    }

    @Override
    public void recordingSaved(Uri uri) {
        toast(R.string.recording_saved);
    }

    /**
     * Save callbacks can arrive off the UI thread, so the toast is posted there and uses the
     * application context.
     */
    private void toast(final int message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(myApp, message, Toast.LENGTH_SHORT).show();
            }
        });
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

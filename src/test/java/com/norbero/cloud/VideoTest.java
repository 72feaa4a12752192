/*
 * Exercises the camera video screens against the device simulator. Each test logs in and waits for
 * the garden camera to report READY before opening a screen. The first test plays live video from
 * the main list and goes through stream change, restarts, audio, snapshot, recording, PTZ,
 * exposure and leaving the screen. The second searches the camera's events for today, plays one
 * from its time, and then picks a day that has no recordings.
 */
package com.norbero.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norbero.AppTest;
import com.norbero.Helper;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Device;
import com.norbero.cloudsdk.FFWrap;
import com.norbero.cloudsdk.Nvr;
import com.norbero.cloudsdk.VideoView;
import com.norbero.view.InVideoSettingsView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import stub.CameraServer;
import stub.DeviceSimulator;

public class VideoTest extends AppTest {

    /**
     * UID of the simulated camera both tests use; it must be in the logged-in user's device list,
     * since app.getDevice(GARDEN) looks it up there.
     */
    private static final String GARDEN = "NRBCAM00000000000001";

    @Test
    public void aCameraPlaysLiveWithItsControls() throws Exception {
        MainActivity main = login("mario", "secret1");
        CloudDevice garden = app.getDevice(GARDEN);
        // The row's play button is clicked only once the device reports READY, so the test does
        // not race the connection.
        awaitState(garden, Device.State.READY);
        rowOf(main, garden).findViewById(R.id.cameraPlay).performClick();
        final VideoActivity video = follow(main, VideoActivity.class);
        awaitPicture(video);
        CameraServer camera = DeviceSimulator.camera(GARDEN);
        // lastStream holds the stream the simulator saw in the latest request; the first live
        // start is expected to ask for stream 3.
        assertEquals(3, camera.lastStream);

        // Moving the STREAM setting from option 0 to option 2 restarts the player, and the camera
        // then sees stream 1, so the option index and the stream number sent are not the same
        // value.
        video.onChange(0, 2, InVideoSettingsView.LiveSettings.STREAM);
        awaitPicture(video);
        assertEquals(1, camera.lastStream);

        // Restarted twice while playing, the running player makes way and the video goes on.
        VideoView view = (VideoView) video.findViewById(R.id.videoView);
        view.restartVideo();
        view.restartVideo();
        video.findViewById(R.id.videoProgress).setVisibility(View.VISIBLE);
        awaitPicture(video);
        // This passes whether or not a toast was shown, as long as the latest one is not the
        // camera-not-working message.
        assertNotEquals(app.getString(R.string.camera_not_working), ShadowToast.getTextOfLatestToast());

        ToggleButton audio = (ToggleButton) video.findViewById(R.id.videoAudio);
        // Audio is on before the recording starts, and assertDecodesWhole below is called with
        // true; the mosaic test records without this step and passes false.
        audio.performClick();
        // Called the way a click handler would be, with no source view.
        video.snapshot(null);
        awaitToast(R.string.toast_saved_snapshot);
        ToggleButton record = (ToggleButton) video.findViewById(R.id.videoRecord);
        record.performClick();
        // Two seconds between the two record clicks, so the saved file holds some video.
        Helper.idle(2000);
        record.performClick();
        awaitToast(R.string.recording_saved);
        Helper.assertDecodesWhole(app, true);

        // Child 1 of the PTZ group is taken as the up button; the await below expects camera.tilt
        // to become 1.
        Button up = (Button) ((android.view.ViewGroup) video.findViewById(R.id.videoPtz)).getChildAt(1);
        up.performClick();
        video.onChange(5, 8, InVideoSettingsView.LiveSettings.EXPOSURE);
        // Tilt and exposure reach the simulated camera asynchronously, so both are polled together
        // until they show.
        Helper.await("camera moved and exposed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.tilt == 1 && camera.image.optInt("exposure") == 8;
            }
        });
        // Leaving just after a restart stops the video: the camera's stream is free again.
        view.restartVideo();
        video.onPause();
        // A JPEG named after the camera UID must be in the external cache directory right after
        // onPause.
        assertTrue(new File(app.getExternalCacheDir(), GARDEN + ".jpg").isFile());
        Helper.idle(1000);
        FFWrap probe = new FFWrap();
        // A fresh FFWrap getting channel 0's stream is the proof that the stream is free; stopping
        // it right after leaves the stream free for the next test.
        assertTrue(garden.startVideoStream(probe, 0));
        garden.stopVideoStream(probe, 0);
    }

    @Test
    public void todaysEventsAreFoundAndPlayFromTheirTime() {
        MainActivity main = login("mario", "secret1");
        CloudDevice garden = app.getDevice(GARDEN);
        awaitState(garden, Device.State.READY);
        // Opens the recordings screen directly, with the device's index in app.getDevices() and
        // the flag that starts an event search at once.
        final RecordingsActivity recordings = open(RecordingsActivity.class, new Intent(app, RecordingsActivity.class)
                .putExtra(MainActivity.EXTRA_CAM_INDEX, app.getDevices().indexOf(garden))
                .putExtra(RecordingsActivity.EXTRA_SEARCH_EVENTS_NOW, true));
        final ListView list = (ListView) recordings.findViewById(R.id.listViewRecordings);
        Helper.await("events", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        });
        // The event label begins with 00:05:00, and the play intent must carry 5 * 60 = 300, so
        // the label and the start offset agree.
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("00:05:00"));
        list.performItemClick(null, 0, 0);
        Intent play = shadowOf(recordings).getNextStartedActivity();
        assertEquals(5 * 60, play.getIntExtra(Nvr.EXTRA_NVR_REC, -1));
        final VideoActivity video = open(VideoActivity.class, play);
        final TextView time = (TextView) video.findViewById(R.id.videoTime);
        Helper.await("recording time", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The leading space sits between the date and the time; matching up to the tens
                // digit of the seconds accepts anything from 00:05:00 to 00:05:09.
                return time.getText().toString().contains(" 00:05:0");
            }
        });
        assertPlaysOn(video, " 00:05:");

        // A day without recordings shows the empty list.
        ((android.widget.CheckBox) recordings.findViewById(R.id.checkBoxEventsOnly)).setChecked(false);
        // The day five days back is taken in UTC, the same zone NvrTest uses for its day string.
        final java.util.Calendar day = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        day.add(java.util.Calendar.DAY_OF_MONTH, -5);
        recordings.pickDay(null);
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, and updateDate takes a zero-based month too, so the value
        // is passed unchanged.
        picker.updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Helper.await("empty day", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions are required: no rows, and the list's empty view shown.
                return list.getAdapter().getCount() == 0 && list.getEmptyView().getVisibility() == View.VISIBLE;
            }
        });
    }
}

/*
 * Tests NVR channel lists and playback from them. channels opens an NVR's list from the main
 * screen, switching to the friends section when the NVR is not the user's own. One test plays a
 * guest channel and an owner channel live and checks PTZ presses against the simulator's record.
 * The other marks today's date among an NVR channel's recording days, plays its recording from its
 * time and goes back to the channel list.
 */
package com.norbero.nvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norbero.AppTest;
import com.norbero.Helper;
import com.norbero.cloud.MainActivity;
import com.norbero.cloud.R;
import com.norbero.cloud.VideoActivity;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Device;
import com.norbero.cloudsdk.Nvr;

import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import stub.DeviceSimulator;

public class NvrTest extends AppTest {

    private static final String OFFICE = "NRBNVR00000000000001";
    private static final String SHOP = "NRBNVR00000000000002";

    /**
     * Selects the my-NVR section first, switches to friends only when the NVR is not owned, then
     * opens the intent that the row's play click started.
     */
    private NvrChannelsActivity channels(MainActivity main, CloudDevice nvr) {
        select(main, R.id.navigation_item_my_nvr);
        if (!nvr.isMine()) {
            select(main, R.id.navigation_item_friends_nvr);
        }
        rowOf(main, nvr).findViewById(R.id.cameraPlay).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        return open(NvrChannelsActivity.class, open);
    }

    private static ListView list(NvrChannelsActivity a) {
        return (ListView) a.findViewById(R.id.listViewNvr);
    }

    /**
     * Polls the adapter count until it equals rows, for lists that fill asynchronously.
     */
    private static void awaitRows(final NvrChannelsActivity a, final int rows) {
        Helper.await(rows + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list(a).getAdapter().getCount() == rows;
            }
        });
    }

    @Test
    public void theChannelsTheUserMaySeePlayLive() {
        MainActivity main = login("mario", "secret1");
        CloudDevice shop = app.getDevice(SHOP);
        awaitState(shop, Device.State.READY);
        NvrChannelsActivity guest = channels(main, shop);
        // As a guest, only one channel of the shop NVR is listed, and it plays as channel 0.
        awaitRows(guest, 1);
        list(guest).performItemClick(null, 0, 0);
        Intent live = shadowOf(guest).getNextStartedActivity();
        assertEquals(0, live.getIntExtra(Nvr.EXTRA_NVR_CHANNEL, -1));
        VideoActivity video = livePicture(live);
        // A guest's PTZ press moves nothing; the owner's moves the channel's camera.
        press(video, "UP");
        Helper.idle(1000);
        // The simulator's ptz record for the shop NVR stays empty, so the guest's press reached
        // nothing.
        assertTrue(DeviceSimulator.nvr(SHOP).ptz.isEmpty());

        CloudDevice office = app.getDevice(OFFICE);
        awaitState(office, Device.State.READY);
        NvrChannelsActivity owner = channels(main, office);
        awaitRows(owner, 4);
        list(owner).performItemClick(null, 2, 2);
        video = livePicture(shadowOf(owner).getNextStartedActivity());
        press(video, "LEFT");
        Helper.idle(1000);
        // LEFT on the owner's channel 2 is recorded as the pair {-1, 0} under key 2.
        assertArrayEquals(new int[]{-1, 0}, DeviceSimulator.nvr(OFFICE).ptz.get(2));
        // The NVR must still be READY after the PTZ command.
        assertEquals(Device.State.READY, office.getState());
    }

    private VideoActivity livePicture(Intent live) {
        VideoActivity video = open(VideoActivity.class, live);
        awaitPicture(video);
        return video;
    }

    private static void press(VideoActivity video, String direction) {
        // The button is found by its tag, "UP" or "LEFT", inside the PTZ group.
        video.findViewById(R.id.videoPtz).findViewWithTag(direction).performClick();
    }

    @Test
    public void aDayWithRecordingsIsMarkedAndItsRecordingPlaysFromItsTime() {
        login("mario", "secret1");
        CloudDevice office = app.getDevice(OFFICE);
        awaitState(office, Device.State.READY);
        final NvrChannelsActivity nvr = open(NvrChannelsActivity.class, new Intent(app, NvrChannelsActivity.class)
                .putExtra(MainActivity.EXTRA_CAM_INDEX, app.getDevices().indexOf(office)));
        ((ToggleButton) nvr.findViewById(R.id.toggleRecordings)).setChecked(true);
        list(nvr).performItemClick(null, 0, 0);
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Day/month/year without zero padding, with 1 added because Calendar.MONTH is zero-based:
        // day 5 of MONTH 2 begins "5/3/".
        final String day = today.get(Calendar.DAY_OF_MONTH) + "/" + (today.get(Calendar.MONTH) + 1) + "/" + today.get(Calendar.YEAR);
        // The poll itself clicks today's row when it appears, and returns true right after, so the
        // click happens once.
        Helper.await("today marked", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView days = list(nvr);
                for (int i = 0; i < days.getAdapter().getCount(); i++) {
                    if (days.getAdapter().getItem(i).equals(day)) {
                        days.performItemClick(null, i, i);
                        return true;
                    }
                }
                return false;
            }
        });
        awaitRows(nvr, 1);
        assertTrue(list(nvr).getAdapter().getItem(0).toString().startsWith("00:10:00"));
        list(nvr).performItemClick(null, 0, 0);
        Intent play = shadowOf(nvr).getNextStartedActivity();
        // The label's 00:10:00 and the intent's 600 seconds agree.
        assertEquals(600, play.getIntExtra(Nvr.EXTRA_NVR_REC, -1));
        VideoActivity video = open(VideoActivity.class, play);
        final TextView time = (TextView) video.findViewById(R.id.videoTime);
        Helper.await("recording time", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return time.getText().toString().startsWith(day + " 00:10:0");
            }
        });
        assertPlaysOn(video, day + " 00:10:");
        // Two back presses are expected to take the list from the recording back to the four
        // channels.
        nvr.onBackPressed();
        nvr.onBackPressed();
        awaitRows(nvr, 4);
    }
}

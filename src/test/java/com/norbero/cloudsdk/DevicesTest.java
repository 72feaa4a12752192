/*
 * Tests the SDK layer through MyApplication's device list. Before each test a fresh process and
 * the simulator are started and a username is stored. Devices are then added and committed, and
 * each test waits for them to reach READY. The tests check the reported model, mode and channel
 * count, decode an NVR channel into a VideoView and take a snapshot. A last test checks that
 * FFWrap leaves the frame arrays it is handed unchanged.
 */
package com.norbero.cloudsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.FrameLayout;

import com.norbero.Helper;
import com.norbero.cloud.MyApplication;

import org.jcodec.common.io.NIOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import stub.DeviceSimulator;
import stub.VideoSource;

/**
 * Cameras and NVRs of the device simulator, reached from MyApplication's device list through the
 * tunnel.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    static final String CAMERA = "NRBCAM00000000000001";
    static final String NVR = "NRBNVR00000000000001";

    private MyApplication app;

    @Before
    public void setUp() {
        // Order matters here: a new process first, then the simulator, and only then is the
        // application fetched and configured.
        Helper.newProcess();
        DeviceSimulator.start();
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // A username is written to the LoginActivity preferences before any device is added, as
        // DBTest does before opening DB.
        app.getSharedPreferences("LoginActivity", 0).edit().putString("username", "devices").commit();
    }

    @After
    public void tearDown() {
        // app.exit runs after every test, so the next test's setUp starts from a new process.
        app.exit();
    }

    /**
     * Adds and commits a device, then reads it back through getDevice. Only the "nvr" type gets
     * port 9000 (others pass null), and the name is "Test " followed by the UID; every other
     * argument is the same for all devices.
     */
    private CloudDevice add(String uid, String type, String password) {
        app.addDevice(uid, type, password, "nvr".equals(type) ? 9000 : null, "Test " + uid, "", "", true, true, false,
                "1111", true, false, true);
        app.commit();
        return app.getDevice(uid);
    }

    /**
     * Polls getState until it matches; the message names the UID and state, so a timeout shows
     * which device got stuck.
     */
    private static void awaitState(final CloudDevice device, final Device.State state) {
        Helper.await(device.getUID() + " " + state, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return device.getState() == state;
            }
        });
    }

    @Test
    public void aCameraAndAnNvrBecomeReadyThroughTheTunnel() {
        CloudDevice camera = add(CAMERA, "tlc", "1234");
        CloudDevice nvr = add(NVR, "nvr", "nvr123");
        // The "tlc" type must produce a Camera subclass of CloudDevice.
        assertTrue(camera instanceof Camera);
        awaitState(camera, Device.State.READY);
        awaitState(nvr, Device.State.READY);
        assertEquals("NC-200", camera.getModel());
        assertEquals("Lan", camera.getMode());
        assertEquals("127.0.0.11", camera.getIp());
        assertEquals(4, nvr.getChannels());
        // A second camera, with its own password, is expected in P2P mode rather than the Lan mode
        // of the first.
        CloudDevice remote = add("NRBCAM00000000000002", "tlc", "5678");
        awaitState(remote, Device.State.READY);
        assertEquals("P2P", remote.getMode());
    }

    /** Plays a device's channel in a VideoView until its first frame is shown. */
    private static class Player implements VideoListener {
        VideoView view;
        /**
         * These are volatile because the VideoListener callbacks may run on a thread other than
         * the one polling in Helper.await; volatile makes their writes visible to it.
         */
        volatile boolean ready, error;
        volatile Uri snapshot;

        Player(CloudDevice device, int channel) {
            // A bare Activity built by Robolectric hosts the view at a fixed 320x240, the same
            // size that is passed to initView.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            FrameLayout root = new FrameLayout(activity);
            view = new VideoView(activity);
            root.addView(view, new FrameLayout.LayoutParams(320, 240));
            activity.setContentView(root);
            // Passing this makes the Player the view's listener, so videoReady or an error
            // callback ends the wait below.
            view.initView(this, device, 320, 240, channel, false, false, false);
            view.restartVideo();
            Helper.await("first frame", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ready || error;
                }
            });
            // The wait also ends on an error, so this assertion is what fails the test when the
            // error comes before any frame.
            assertTrue(ready);
        }

        @Override
        public void videoReady(VideoView v) {
            ready = true;
        }

        @Override
        public void videoError(VideoView v) {
            error = true;
        }

        @Override
        public void videoFatalError(VideoView v) {
            error = true;
        }

        @Override
        public void snapshotSaved(Uri uri) {
            snapshot = uri;
        }

        @Override
        public void recordingSaved(Uri uri) {
        }
    }

    /**
     * Maps a saved media Uri to the file of the same last path segment in the app's external files
     * directory of that type.
     */
    private static File media(String type, Uri uri) {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(type), uri.getLastPathSegment());
    }

    private static void assertShows(File jpeg, String uid, int channel) {
        Bitmap picture = BitmapFactory.decodeFile(jpeg.getPath());
        assertNotNull(picture);
        // Samples the pixel in the middle column, three quarters of the way down.
        int pixel = picture.getPixel(picture.getWidth() / 2, picture.getHeight() * 3 / 4);
        int expected = VideoSource.colorOf(uid, channel);
        // Shifts 0, 8 and 16 compare blue, green and red of the ARGB ints, each within 24 to allow
        // for JPEG loss. For example, an expected blue of 192 passes with 180 (off by 12) but
        // fails with 160 (off by 32).
        for (int shift = 0; shift <= 16; shift += 8) {
            assertEquals("colour of " + uid, expected >> shift & 0xFF, pixel >> shift & 0xFF, 24);
        }
    }

    @Test
    public void videoOfAnNvrChannelIsDecodedAndSnapshotted() {
        CloudDevice nvr = add(NVR, "nvr", "nvr123");
        awaitState(nvr, Device.State.READY);

        final Player nvrPlayer = new Player(nvr, 2);
        // snapshot is read on the next line, so the test relies on snapshotSaved having run by the
        // time saveSnapshot returns.
        assertTrue(nvrPlayer.view.saveSnapshot(null));
        assertShows(media(Environment.DIRECTORY_PICTURES, nvrPlayer.snapshot), NVR, 2);
        // The width reaches 320 only after the view has adapted to the stream, so it is polled.
        Helper.await("the view fitted to the video", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return nvrPlayer.view.getResolution()[0] == 320;
            }
        });
        nvrPlayer.view.stopVideo(true);
    }

    @Test
    public void theDecoderLeavesTheFramesItIsHandedAsTheyWere() throws Exception {
        // The device writes each frame to its recording after handing it over.
        VideoSource garden = new VideoSource(CAMERA, "Garden", 0, 320, 176);
        FFWrap decoder = new FFWrap();
        for (int i = 0; i < 5; i++) {
            // Frames are taken at times 0, 200, 400, 600 and 800 from the 320x176 source.
            byte[] frame = NIOUtils.toArray(garden.frame(i * 200L).getData());
            // A copy made before submission, so any write the decoder makes to frame shows up in
            // the array comparison.
            byte[] sent = frame.clone();
            assertTrue(decoder.submitFrame(frame));
            assertNotNull(decoder.decodeNext(5000));
            assertArrayEquals(sent, frame);
        }
    }
}

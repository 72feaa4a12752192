package com.norbero;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Runs the main looper, as the phone would, until a condition holds.
 */
public final class Helper {

    private Helper() {
    }

    public static void await(String what, Callable<Boolean> condition) {
        await(what, condition, 20000);
    }

    public static void await(String what, Callable<Boolean> condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (true) {
                step();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("Timed out waiting for " + what);
                }
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    /**
     * Each test has its own app folders, as a new process would: FileProvider must not keep the
     * folders of an earlier test.
     */
    public static void newProcess() {
        try {
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Asserts that the one video the app saved holds the H.264 frames as sent, whose NAL units
     * never hold 00 00 00, 01 or 02, and that it decodes whole, every frame, with a decoder apart
     * from the app's; with the sound, when the user turned it on.
     */
    public static void assertDecodesWhole(android.content.Context app, boolean sound) throws Exception {
        java.io.File[] videos = app.getExternalFilesDir(android.os.Environment.DIRECTORY_MOVIES).listFiles();
        org.junit.Assert.assertEquals(1, videos.length);
        org.jcodec.common.io.SeekableByteChannel in = org.jcodec.common.io.NIOUtils.readableChannel(videos[0]);
        try {
            org.jcodec.containers.mp4.demuxer.MP4Demuxer mp4 = org.jcodec.containers.mp4.demuxer.MP4Demuxer.createMP4Demuxer(in);
            org.junit.Assert.assertEquals(sound ? 1 : 0, mp4.getAudioTracks().size());
            org.jcodec.common.DemuxerTrack track = mp4.getVideoTrack();
            org.jcodec.common.model.Packet packet;
            while ((packet = track.nextFrame()) != null) {
                byte[] frame = org.jcodec.common.io.NIOUtils.toArray(packet.getData());
                for (String nal : new String(frame, "ISO-8859-1").split("\0\0\1")) {
                    nal = nal.replaceAll("\0+$", "");
                    org.junit.Assert.assertTrue("a NAL unit cut or altered", nal.isEmpty() || !nal.contains("\0\0\0")
                            && !nal.contains("\0\0\2") && "\1\5\7\10".indexOf(nal.charAt(0) & 0x9F) >= 0);
                }
            }
            in.setPosition(0);
            org.jcodec.api.FrameGrab grab = org.jcodec.api.FrameGrab.createFrameGrab(in);
            int frames = 0;
            while (grab.getNativeFrame() != null) {
                frames++;
            }
            org.junit.Assert.assertTrue(frames >= 5);
            org.junit.Assert.assertEquals(grab.getVideoTrack().getMeta().getTotalFrames(), frames);
        } finally {
            in.close();
        }
    }

    /** Runs the main looper for a while. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /** Lets 20 ms pass, on the phone's clock and on this machine's. */
    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

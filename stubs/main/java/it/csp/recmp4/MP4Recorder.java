/*
 * Runs as its own thread: run picks the output file (saveTo, or a new file in the movies folder),
 * muxes the raw H.264 frames and any non-empty PCM sound into it with jcodec, then gives the
 * listener the file's shareable URI. A failure is only logged, and the raw input files are deleted
 * whether or not the muxing succeeded.
 */
package it.csp.recmp4;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.norbero.cloudsdk.VideoListener;
import com.norbero.cloudsdk.VideoPlayer;

import org.jcodec.codecs.h264.BufferH264ES;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.PCMMP4MuxerTrack;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stand-in for the MP4 recording library: muxes a raw H.264 file (Annex-B frames) and an optional
 * 8 kHz mono 16-bit PCM file into an MP4 with jcodec, deletes the raw files and reports the MP4
 * with recordingSaved.
 */
public class MP4Recorder extends Thread {

    private static final String TAG = "MP4Recorder";

    private final Context context;
    private final String saveTo;
    private final VideoListener listener;
    private final File video, audio;
    private final String uid;
    /** Frames per second times 1000. */
    private final long fps;

    public MP4Recorder(Context context, String saveTo, VideoListener listener, File video, File audio, String uid, long fps) {
        super("MP4Recorder " + uid);
        this.context = context;
        this.saveTo = saveTo;
        this.listener = listener;
        this.video = video;
        this.audio = audio;
        this.uid = uid;
        // An unusable rate (no frames, or no time between them) is taken as 5 frames per second.
        this.fps = fps > 0 && fps < 1000000 ? fps : 5000;
    }

    @Override
    public void run() {
        File out = saveTo != null ? new File(saveTo) : VideoPlayer.newMediaFile(context, Environment.DIRECTORY_MOVIES, uid, ".mp4");
        try {
            mux(out);
            if (listener != null) {
                listener.recordingSaved(VideoPlayer.shareableUri(context, out));
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot save " + out + ": " + e);
        } finally {
            if (video != null) video.delete();
            if (audio != null) audio.delete();
        }
    }

    private void mux(File out) throws IOException {
        if (video == null) {
            throw new IOException("No video");
        }
        SeekableByteChannel channel = NIOUtils.writableChannel(out);
        try {
            MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(channel);
            BufferH264ES frames = new BufferH264ES(NIOUtils.fetchFromFile(video));
            MuxerTrack track = null;
            Packet frame;
            long n = 0;
            while ((frame = frames.nextFrame()) != null) {
                if (track == null) {
                    Size size = H264Utils.getPicSize(frames.getSps()[0]);
                    track = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(size, ColorSpace.YUV420J));
                }
                ByteBuffer data = NIOUtils.duplicate(frame.getData());
                track.addFrame(Packet.createPacket(data, n * 1000, (int) fps, 1000, n, frame.getFrameType(), null));
                n++;
            }
            if (track == null) {
                throw new IOException("No video frames");
            }
            if (audio != null && audio.length() > 0) {
                PCMMP4MuxerTrack sound = muxer.addPCMAudioTrack(AudioFormat.MONO_S16_LE(8000));
                sound.addSamples(NIOUtils.fetchFromFile(audio));
            }
            muxer.finish();
        } finally {
            channel.close();
        }
    }
}

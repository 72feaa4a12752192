package com.norbero.cloudsdk;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * H.264 decoder for one video stream. The device hands it whole frames (Annex-B, as received)
 * from its network thread; the player takes them out decoded, as ARGB pixels.
 */
public class FFWrap {

    private static final int QUEUE = 50;

    private final BlockingQueue<byte[]> frames = new ArrayBlockingQueue<>(QUEUE);
    private final H264Decoder decoder = new H264Decoder();
    private byte[][] buffer;
    private int width, height;

    /**
     * Queues a frame for decoding without blocking.
     *
     * @return false when the frame cannot be taken: the device then drops frames until the next
     * key frame
     */
    public boolean submitFrame(byte[] frame) {
        if (frames.offer(frame)) {
            return true;
        }
        frames.clear();
        return false;
    }

    /**
     * Decodes the next frame that arrives within timeoutMs.
     *
     * @return its pixels, width x height ARGB, or null when no frame could be decoded in time
     */
    public int[] decodeNext(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        long left;
        while ((left = end - System.currentTimeMillis()) > 0) {
            byte[] frame = frames.poll(left, TimeUnit.MILLISECONDS);
            if (frame == null) {
                break;
            }
            // The decoder rewrites what it reads, and the device still writes the frame to its
            // recording: it gets a copy.
            frame = frame.clone();
            Picture picture;
            try {
                if (buffer == null) {
                    VideoCodecMeta meta = decoder.getCodecMeta(ByteBuffer.wrap(frame));
                    if (meta == null) {
                        // No stream parameters yet: a frame before the first key frame.
                        continue;
                    }
                    buffer = Picture.create(meta.getSize().getWidth() + 16, meta.getSize().getHeight() + 16,
                            ColorSpace.YUV420J).getData();
                }
                picture = decoder.decodeFrame(ByteBuffer.wrap(frame), buffer);
            } catch (RuntimeException e) {
                // A damaged frame or one whose references were lost.
                continue;
            }
            if (picture != null) {
                return toArgb(picture);
            }
        }
        return null;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Full-range YCbCr to RGB. The decoder stores each sample less 128.
     */
    private int[] toArgb(Picture picture) {
        width = picture.getCroppedWidth();
        height = picture.getCroppedHeight();
        byte[] y = picture.getPlaneData(0), u = picture.getPlaneData(1), v = picture.getPlaneData(2);
        int stride = picture.getPlaneWidth(0), cStride = picture.getPlaneWidth(1);
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int luma = y[row * stride + col] + 128;
                int c = (row >> 1) * cStride + (col >> 1);
                int cb = u[c], cr = v[c];
                int r = clamp(luma + (1436 * cr >> 10));
                int g = clamp(luma - ((352 * cb + 731 * cr) >> 10));
                int b = clamp(luma + (1815 * cb >> 10));
                argb[row * width + col] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : value > 255 ? 255 : value;
    }
}

package com.norbero.cloudsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Plays one channel of a device on a surface: it starts the device's stream into an FFWrap,
 * draws each decoded frame scaled to the surface, with zoom, pan and rotation, and reports to the
 * VideoListener. It also saves the last frame as a snapshot or as the device's thumbnail.
 */
public class VideoPlayer extends Thread {

    private static final float MAX_SCALE = 8.0f;

    private final CloudDevice device;
    private SurfaceHolder holder;
    private final VideoListener listener;
    private final Context context;
    private final VideoView view;
    private final int channel;
    /** Seconds without a frame before videoError; -1 waits without end. */
    private final int readFrameTimeout;
    private FFWrap ffwrap;
    private volatile boolean finished;

    private Bitmap frame;
    private int nativeWidth, nativeHeight;
    private int surfaceWidth, surfaceHeight, rotationDegrees;
    private float scale = 1.0f, translateX, translateY;

    public VideoPlayer(CloudDevice device, SurfaceHolder holder, VideoListener listener, Context context,
                       VideoView view, int channel, int readFrameTimeout) {
        super("VideoPlayer " + device.getUID() + "[" + channel + "]");
        this.device = device;
        this.holder = holder;
        this.listener = listener;
        this.context = context;
        this.view = view;
        this.channel = channel;
        this.readFrameTimeout = readFrameTimeout;
    }

    /**
     * Starts the device's stream.
     *
     * @throws IllegalStateException when the stream cannot be started
     */
    public void init() {
        ffwrap = new FFWrap();
        if (!device.startVideoStream(ffwrap, channel)) {
            throw new IllegalStateException("The video stream could not be started");
        }
    }

    @Override
    public void run() {
        boolean ready = false;
        long lastFrame = System.currentTimeMillis(), second = lastFrame;
        int frames = 0;
        while (!finished) {
            int[] pixels;
            try {
                pixels = ffwrap.decodeNext(500);
            } catch (InterruptedException e) {
                break;
            }
            long now = System.currentTimeMillis();
            if (pixels == null) {
                if (readFrameTimeout >= 0 && now - lastFrame > readFrameTimeout * 1000L && !finished) {
                    finish();
                    listener.videoError(view);
                }
                continue;
            }
            lastFrame = now;
            show(pixels, ffwrap.getWidth(), ffwrap.getHeight());
            if (!ready) {
                ready = true;
                listener.videoReady(view);
            }
            frames++;
            if (now - second >= 1000) {
                device.setFps(frames);
                frames = 0;
                second = now;
            }
        }
    }

    /**
     * Stops the stream; the thread ends soon after.
     */
    public void finish() {
        if (!finished) {
            finished = true;
            if (ffwrap != null) {
                device.stopVideoStream(ffwrap, channel);
            }
        }
    }

    private void show(int[] pixels, int w, int h) {
        synchronized (this) {
            if (frame == null || frame.getWidth() != w || frame.getHeight() != h) {
                frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                // The view fits itself to the new video size.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.surfaceChanged(holder, 0, 0, 0);
                    }
                });
            }
            frame.setPixels(pixels, 0, w, 0, 0, w, h);
            nativeWidth = w;
            nativeHeight = h;
        }
        draw();
    }

    private void draw() {
        SurfaceHolder h = holder;
        if (h == null) {
            return;
        }
        Canvas canvas = null;
        try {
            canvas = h.lockCanvas();
            if (canvas == null) {
                return;
            }
            synchronized (this) {
                int w = surfaceWidth > 0 ? surfaceWidth : canvas.getWidth();
                int ht = surfaceHeight > 0 ? surfaceHeight : canvas.getHeight();
                canvas.drawColor(Color.BLACK);
                canvas.save();
                canvas.rotate(rotationDegrees, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
                float sw = w * scale, sh = ht * scale;
                float left = (canvas.getWidth() - sw) / 2 + translateX * w;
                float top = (canvas.getHeight() - sh) / 2 + translateY * ht;
                canvas.drawBitmap(frame, null, new Rect((int) left, (int) top, (int) (left + sw), (int) (top + sh)), null);
                canvas.restore();
            }
        } catch (RuntimeException e) {
            // The surface went away while drawing.
        } finally {
            if (canvas != null) {
                try {
                    h.unlockCanvasAndPost(canvas);
                } catch (RuntimeException e) {
                    // The surface went away while drawing.
                }
            }
        }
    }

    public synchronized void setRotationDegrees(int degrees) {
        rotationDegrees = degrees;
    }

    /**
     * Zooms by a factor around a point given as a fraction of the view; 0 goes back to no zoom.
     */
    public synchronized void setScale(float factor, float focusX, float focusY) {
        if (factor == 0.0f) {
            scale = 1.0f;
            translateX = translateY = 0;
            return;
        }
        float newScale = Math.max(1.0f, Math.min(MAX_SCALE, scale * factor));
        // Keeps the focus point where it is on the view.
        translateX += (0.5f - focusX) * (newScale - scale);
        translateY += (0.5f - focusY) * (newScale - scale);
        scale = newScale;
        clampTranslation();
    }

    /** Pans by a fraction of the view. */
    public synchronized void setTranslation(float dx, float dy) {
        translateX += dx;
        translateY += dy;
        clampTranslation();
    }

    public synchronized float getScale() {
        return scale;
    }

    private void clampTranslation() {
        float limit = (scale - 1) / 2;
        translateX = Math.max(-limit, Math.min(limit, translateX));
        translateY = Math.max(-limit, Math.min(limit, translateY));
    }

    public synchronized int getNativeWidth() {
        return nativeWidth;
    }

    public synchronized int getNativeHeight() {
        return nativeHeight;
    }

    public synchronized void setSurfaceSize(int width, int height, int rotationDegrees) {
        surfaceWidth = width;
        surfaceHeight = height;
        this.rotationDegrees = rotationDegrees;
    }

    public void updateSurface(SurfaceHolder holder) {
        this.holder = holder;
    }

    /**
     * Saves the last frame, smaller, as the device's thumbnail: by default the file the device
     * list shows, <external cache>/<UID>.jpg.
     */
    public boolean saveThumbnail(String file) {
        File out = file != null ? new File(file) : new File(context.getExternalCacheDir(), device.getUID() + ".jpg");
        synchronized (this) {
            if (frame == null) {
                return false;
            }
            int w = Math.min(320, frame.getWidth());
            return save(Bitmap.createScaledBitmap(frame, w, frame.getHeight() * w / frame.getWidth(), true), out);
        }
    }

    /**
     * Saves the last frame as a JPEG, by default in the app's pictures folder, and reports it with
     * snapshotSaved.
     */
    public boolean saveSnapshot(String file) {
        File out = file != null ? new File(file) : newMediaFile(context, Environment.DIRECTORY_PICTURES, device.getUID(), ".jpg");
        boolean saved;
        synchronized (this) {
            saved = frame != null && save(frame, out);
        }
        if (saved) {
            listener.snapshotSaved(shareableUri(context, out));
        }
        return saved;
    }

    private static boolean save(Bitmap bitmap, File out) {
        try (OutputStream os = new FileOutputStream(out)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A new file named after the device and the time, in the app's own folder of that type.
     */
    public static File newMediaFile(Context context, String type, String uid, String extension) {
        File dir = context.getExternalFilesDir(type);
        if (dir != null) {
            dir.mkdirs();
        }
        return new File(dir, uid + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + extension);
    }

    /**
     * A content Uri for a file of the app, that other apps can open.
     */
    public static Uri shareableUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".files", file);
    }
}

/*
 * Shows one channel of a CloudDevice on a SurfaceView through a VideoPlayer, and sizes the view so
 * the video fits inside a given display box. initView must run before the rest: it stores the
 * device, channel, display size and defaults, and builds the gesture detectors and the Handler
 * that restartVideo later posts to. restartVideo starts a VideoPlayerInit thread. Under the view's
 * lock that thread replaces the player, then posts layout and player start to the handler's
 * thread. stopVideo and any newer restart cancel a pending build through the shared starting
 * field. Surface callbacks, resize and rotate all reach the same fit-inside layout code, and touch
 * gestures become fractions of the view size for the player.
 */
package com.norbero.cloudsdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

public final class VideoView extends SurfaceView implements SurfaceHolder.Callback {

    private String TAG = "VideoView";

    // Video stuff
    private VideoView me;

    // Video player info
    private VideoPlayer videoPlayer;
    /**
     * The most recent build thread; a VideoPlayerInit builds a player only while it is still this
     * value, and stopVideo sets it to null.
     */
    private VideoPlayerInit starting;
    private Handler handler;
    /**
     * The box the video is fit inside, in unrotated axes; surfaceChanged swaps the two values when
     * landscape is set.
     */
    private int displayWidth, displayHeight;

    private GestureDetectorCompat gestureDetector;
    private ScaleGestureDetector scaleDetector;

    // VideoView settings
    private VideoListener videoListener;
    private SurfaceHolder surfaceHolder = null;
    private CloudDevice device;
    private boolean isNvr;
    private boolean audioDefault;
    private boolean recDefault;
    private boolean canZoom;
    private int channel;
    /**
     * When true, no build thread creates a player and the posted start step does not start one,
     * until a stopVideo(false) clears it.
     */
    private boolean finishing = false;
    /**
     * Derived only in rotate: true for 90 or 270 degrees.
     */
    private boolean landscape;
    private int rotationDegrees;
    /**
     * Read only when a new player is built, so a change applies from the next restart; -1 is the
     * stored form of any negative value.
     */
    private int readFrameTimeout = -1;

    public synchronized void stopVideo(boolean fin) {
        // Force stop. A restart that has not built its player yet builds none.
        starting = null;
        if (videoPlayer != null) {
            videoPlayer.finish();
        }

        // Passing false leaves later restarts allowed, which changeStream relies on.
        this.finishing = fin;
    }

    public synchronized void restartVideo() {
        // Runs on its own thread. forceRestart true builds a new player even when one exists. Only
        // the latest restart builds one.
        starting = new VideoPlayerInit(true);
        starting.start();
    }

    public void changeStream(final int streamId) {
        final CloudDevice d = device;

        // The old player is stopped before the stream switch, and restartVideo runs only once the
        // device reports the change through the listener.
        stopVideo(false);

        d.changeStream(channel, streamId, new CloudDevice.ChangeStreamListener() {
            @Override
            public void onStreamChanged() {
                restartVideo();
            }
        });
    }

    public int getStream() {
        if (this.device != null) {
            return this.device.getStream(this.channel);
        } else {
            return -1;
        }
    }

    public void startAudio() {
        if (this.device != null) {
            this.device.startAudio(this.channel);
        }
    }

    public void stopAudio() {
        if (this.device != null) {
            this.device.stopAudio();
        }
    }

    public void startSpeaker() {
        if (this.device != null) {
            this.device.startSpeaker();
        }
    }

    public void stopSpeaker() {
        if (this.device != null) {
            this.device.stopSpeaker();
        }
    }

    public void rotate(int degrees) {
        if (videoPlayer != null) {
            // When the new angle is exactly 180 degrees from the old one (0 to 180, or 90 to 270),
            // the player gets the new angle here and again below. Other changes are sent only
            // once.
            if(Math.abs(rotationDegrees - degrees) == 180) {
                videoPlayer.setRotationDegrees(degrees);
            }
        }

        // Only the flag changes here; the layout is swapped on the next surfaceChanged, resize or
        // player start.
        if (degrees == 90 || degrees == 270) {
            landscape = true;
        } else {
            landscape = false;
        }

        rotationDegrees = degrees;

        if (videoPlayer != null) {
            videoPlayer.setRotationDegrees(degrees);
        }
    }

    public void resize(int width, int height) {
        displayWidth = width;
        displayHeight = height;

        // surfaceChanged ignores its arguments and reads the stored sizes, so dummy values are
        // enough to re-run the layout.
        surfaceChanged(null, 0, 0, 0);
    }

    private void setScale(float scale, float centerX, float centerY) {
        // The focus point is converted to a fraction of the view size; a focus at x 540 in a view
        // 1080 wide gives 0.5.
        float percentX = centerX / getWidth();
        float percentY = centerY / getHeight();

        if (videoPlayer != null) {
            videoPlayer.setScale(scale, percentX, percentY);
        }
    }

    private void setTranslation(float distanceX, float distanceY) {
        // The distance is passed as a fraction of the view size, so on a view 1000 wide a drag of
        // 200 pixels gives 0.2.
        float percentX = distanceX / getWidth();
        float percentY = distanceY / getHeight();

        if (videoPlayer != null) {
            videoPlayer.setTranslation(percentX, percentY);
        }
    }

    private float getScale() {
        if (videoPlayer != null) {
            return videoPlayer.getScale();
        } else {
            // With no player the scale reads as 1.0f, which lets a double tap take the zoom-in
            // branch.
            return 1.0f;
        }
    }

    public boolean saveThumbnail(String file) {
        if (videoPlayer != null) {
            return videoPlayer.saveThumbnail(file);
        } else {
            return false;
        }
    }

    public boolean saveSnapshot(String file) {
        if (videoPlayer != null) {
            return videoPlayer.saveSnapshot(file);
        } else {
            return false;
        }
    }

    public boolean startRecording() {
        // Returns true whenever a device is set, whatever the device call does.
        if (device != null) {
            device.startRecording(getContext(), channel);
        } else {
            return false;
        }

        return true;
    }

    public boolean stopRecording(String file) {
        if (device != null) {
            device.stopRecording(getContext(), file, videoListener);
        } else {
            return false;
        }

        return true;
    }

    public boolean cancelRecording() {
        if (device != null) {
            device.cancelRecording();
        } else {
            return false;
        }

        return true;
    }

    public int getFps() {
        final CloudDevice d = device;

        if (d != null) {
            return d.getFps();
        } else {
            return 0;
        }
    }

    public float getKbps() {
        final CloudDevice d = device;

        if (d != null) {
            // The device figure is divided by 125; for example, 250000 gives 2000.0f.
            return d.getBps() / 125.0f;
        } else {
            return 0.0f;
        }
    }

    public int[] getResolution() {
        final CloudDevice d = device;

        if (d != null) {
            // Reports the size stored for the channel this view shows.
            int w = d.getWidth(channel);
            int h = d.getHeight(channel);
            return new int[]{w, h};
        } else {
            return new int[]{0, 0};
        }
    }

    @TargetApi(21)
    public VideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public VideoView(Context context) {
        super(context);

        init();
    }

    private void init() {
        // Keeps a reference to the view for the inner classes, which use it as the lock object and
        // as the argument to listener callbacks.
        me = this;
        landscape = false;
        rotationDegrees = 0;

        getHolder().addCallback(VideoView.this);
        getHolder().setKeepScreenOn(true);

        device = null;

        // 0x00000000 is a fully transparent ARGB color.
        setBackgroundColor(0x00000000);
    }


    public void setVideoTimeout(int timeout) {
        // Any negative timeout is stored as -1, so -5 and -1 are treated alike.
        if (timeout < 0) {
            readFrameTimeout = -1;
        } else {
            readFrameTimeout = timeout;
        }
    }

    public void initView(VideoListener videoListener, Device device, int displayWidth, int displayHeight,
                         int channel, boolean defaultAudioOn, boolean defaultRecordingOn, boolean zoomable) {
        audioDefault = defaultAudioOn;
        recDefault = defaultRecordingOn;
        canZoom = zoomable;

        if (!zoomable) {
            // With zoom off the player scale is set to 0.0f, the same value a double tap sends
            // when leaving zoom.
            setScale(0.0f, 0.0f, 0.0f);
        }

        // The detectors are built only once. A later call with zoomable false leaves them in
        // place, and canZoom alone keeps onTouchEvent from using them.
        if (zoomable && scaleDetector == null) {
            scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    setScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                    return true;
                }
            });
        }

        if (zoomable && gestureDetector == null) {
            gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    // The detector reports scroll distance as the old position minus the new one,
                    // so it is negated to move the picture with the finger.
                    setTranslation(-distanceX, -distanceY);
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // The comparison needs the scale to be exactly 1.0f. For example, in a view
                    // 1000 wide, a tap at x 700 zooms to 3.0f and translates by -200, which is
                    // -0.2 of the width.
                    if (getScale() == 1.0f) {
                        setScale(3.0f, 0.0f, 0.0f);
                        setTranslation(-(e.getX() - (getWidth() / 2)), -(e.getY() - (getHeight() / 2)));
                    } else {
                        setScale(0.0f, 0.0f, 0.0f);
                    }
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    performClick();
                    return true;
                }
            });
        }

        this.videoListener = videoListener;
        // isNvr below is true for any device that is not a Camera, null included.
        this.device = (CloudDevice) device;
        if (device != null) {
            TAG = "VideoView " + this.device.getUID() + '[' + channel + ']';
        }
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.isNvr = !(device instanceof Camera);
        this.channel = channel;

        if (handler == null) {
            // The Handler is created once, on the thread that first calls initView; results from
            // build threads are posted to that thread.
            handler = new Handler();
        }

        surfaceChanged(null, 0, 0, 0);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        ViewGroup.LayoutParams layout = getLayoutParams();

        if (this.videoPlayer != null) {
            int vw = videoPlayer.getNativeWidth(), vh = videoPlayer.getNativeHeight();

            // Until the player reports a native size, the layout is left as it is and the current
            // layout size is still passed on to the player.
            if (vw > 0 && vh > 0) {
                if (device != null) {
                    device.setWidth(channel, vw);
                    device.setHeight(channel, vh);
                }

                int dw, dh;
                dw = displayWidth;
                dh = displayHeight;
                // In landscape the display box is taken with its sides swapped, so the fit is
                // computed in the video's own axes.
                if (this.landscape) {
                    dw = this.displayHeight;
                    dh = this.displayWidth;
                }

                // Fits inside the box. For example, a 1080x1920 box with 1920x1080 video is
                // relatively narrower, so the width stays 1080 and the height becomes
                // 1080*1920/1920 truncated, 607.
                if ((float) (dw) / dh > (float) (vw) / vh) {
                    layout.height = dh;
                    layout.width = (int) ((float) layout.height * vw) / vh;
                } else {
                    layout.width = dw;
                    layout.height = (int) ((float) layout.width * vh) / vw;
                }

                // The result is swapped back, so the view is laid out rotated while the player is
                // given the unrotated size below.
                if (this.landscape) {
                    int temp = layout.height;
                    layout.height = layout.width;
                    layout.width = temp;
                }

                setLayoutParams(layout);
            }
        }

        if (this.videoPlayer != null) {
            if (this.landscape) {
                videoPlayer.setSurfaceSize(layout.height, layout.width, rotationDegrees);
            } else {
                videoPlayer.setSurfaceSize(layout.width, layout.height, rotationDegrees);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (videoPlayer != null) {
            videoPlayer.updateSurface(surfaceHolder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }


    private class VideoPlayerInit extends Thread {
        /**
         * With false, an existing player is kept and only gets the current surface holder;
         * restartVideo always passes true.
         */
        boolean forceRestart;

        public VideoPlayerInit(boolean forceRestart) {
            this.forceRestart = forceRestart;
        }

        public void run() {
            boolean err = false;

            // A device that is not READY goes straight to the fatal error callback; a null device
            // skips this check.
            if ((device != null) && (device.getState() != Device.State.READY)) {
                err = true;
            } else {
                if (videoPlayer != null) {
                    try {
                        // Waits at most 300 ms for the old player to end; an interrupt just ends
                        // the wait early.
                        videoPlayer.join(300l);
                    } catch (InterruptedException e1) {
                    }
                }

                try {
                    // Built under the view's lock, so a stop or a later restart cannot miss it.
                    synchronized (me) {
                        if (videoPlayer != null && forceRestart == false) {
                            videoPlayer.updateSurface(surfaceHolder);
                            // The early returns here leave run before the post, so neither an
                            // error nor a player start is reported.
                            return;
                        }

                        // A stopVideo or a newer restartVideo since this thread was made leaves
                        // starting different from this, and this thread then builds nothing.
                        if (finishing || videoListener == null || starting != this) {
                            return;
                        }

                        // The player it replaces is stopped first.
                        if (videoPlayer != null) {
                            videoPlayer.finish();
                        }
                        videoPlayer = new VideoPlayer(device, surfaceHolder, videoListener, getContext(), me, channel, readFrameTimeout);
                        videoPlayer.init();
                    }

                    // Audio and recording defaults start outside the lock, after the player is
                    // built.
                    if (audioDefault) {
                        startAudio();
                    }

                    if (recDefault) {
                        startRecording();
                    }

                    videoPlayer.setRotationDegrees(rotationDegrees);
                } catch (RuntimeException e) {
                    err = true;
                }
            }

            final boolean error = err;

            // Layout and start run on the handler's thread, since layout parameters are set there.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (error) {
                        if (videoListener != null) {
                            videoListener.videoFatalError(me);
                        }
                    } else {
                        ViewGroup.LayoutParams layout = getLayoutParams();

                        if (videoPlayer.getNativeWidth() > 0 && videoPlayer.getNativeHeight() > 0) {
                            device.setWidth(channel, videoPlayer.getNativeWidth());
                            device.setHeight(channel, videoPlayer.getNativeHeight());

                            int dw, dh;
                            dw = displayWidth;
                            dh = displayHeight;
                            if (landscape) {
                                dw = displayHeight;
                                dh = displayWidth;
                            }

                            // This repeats the fit from surfaceChanged in integer arithmetic, so
                            // 1080 * 1080 / 1920 gives 607.
                            if ((float) (dw) / dh > (float) (videoPlayer.getNativeWidth()) / videoPlayer.getNativeHeight()) {
                                layout.height = dh;
                                layout.width = layout.height * videoPlayer.getNativeWidth() / videoPlayer.getNativeHeight();
                            } else {
                                layout.width = dw;
                                layout.height = (layout.width * videoPlayer.getNativeHeight()) / videoPlayer.getNativeWidth();
                            }

                            if (landscape) {
                                int temp = layout.height;
                                layout.height = layout.width;
                                layout.width = temp;
                            }

                            setLayoutParams(layout);
                        }

                        if (landscape) {
                            videoPlayer.setSurfaceSize(layout.height, layout.width, rotationDegrees);
                        } else {
                            videoPlayer.setSurfaceSize(layout.width, layout.height, rotationDegrees);
                        }

                        // finishing is checked again because a stopVideo(true) may have come after
                        // the build.
                        if (!finishing && videoListener != null) {
                            try {
                                // Starting a player a second time throws
                                // IllegalThreadStateException, which is ignored here.
                                videoPlayer.start();
                            } catch (IllegalThreadStateException e) {
                            }
                        }
                    }
                }
            });
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (!canZoom) {
            return super.onTouchEvent(event);
        }

        if (scaleDetector != null) {
            if (gestureDetector != null) {
                // The scale detector sees every event, and the gesture detector gets one only when
                // no pinch is in progress, so a pinch does not also pan. All events are consumed.
                scaleDetector.onTouchEvent(event);

                if (!scaleDetector.isInProgress()) {
                    gestureDetector.onTouchEvent(event);
                }
            }
        }
        return true;
    }
}

package com.norbero.cloudsdk;

import android.net.Uri;

/**
 * Events of a video player. They may come from any thread.
 */
public interface VideoListener {
    /** The first frame is on screen. */
    void videoReady(VideoView videoView);

    /** The stream stopped or timed out; it may be restarted. */
    void videoError(VideoView videoView);

    /** The player could not start at all. */
    void videoFatalError(VideoView videoView);

    /** A snapshot JPEG was written. */
    void snapshotSaved(Uri uri);

    /** A recording was muxed and saved as MP4. */
    void recordingSaved(Uri uri);
}

/*
 * Stands a SeekBar upright in three steps: it measures the bar with width and height swapped,
 * turns the canvas before SeekBar draws, and handles touches itself. onTouchEvent turns the
 * vertical touch position into progress, sets it, and calls the kept listener's start and stop
 * tracking methods around the gesture.
 */
package com.norbero.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A vertical seek bar: a SeekBar turned by 90 degrees, or by 270 when inverted. Touches move it
 * along its own axis and are reported to its listener as for a plain SeekBar.
 */
public class RotatedSeekBar extends SeekBar {

    private boolean inverted;
    /**
     * Kept here because onTouchEvent calls the tracking callbacks itself instead of passing the
     * touch to SeekBar.
     */
    private OnSeekBarChangeListener listener;

    public RotatedSeekBar(Context context, boolean inverted) {
        super(context);
        this.inverted = inverted;
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        listener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // SeekBar measures itself as if it lay flat; the measured sizes are then swapped so the
        // view is tall.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (inverted) {
            canvas.rotate(90);
            canvas.translate(0, -getWidth());
        } else {
            canvas.rotate(-90);
            canvas.translate(-getHeight(), 0);
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getHeight() == 0) {
            return false;
        }
        float along = event.getY() / getHeight();
        // When not inverted, the top is the maximum. With height 200 and max 100, a touch at y 50
        // gives along 0.25 and progress 75; inverted, the same touch gives 25.
        int progress = Math.round(getMax() * (inverted ? along : 1 - along));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) listener.onStartTrackingTouch(this);
                setProgress(progress);
                break;
            case MotionEvent.ACTION_MOVE:
                setProgress(progress);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setProgress(progress);
                if (listener != null) listener.onStopTrackingTouch(this);
                break;
        }
        // Passes the current size through the swapping onSizeChanged, so SeekBar lays itself out
        // again for the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        return true;
    }
}

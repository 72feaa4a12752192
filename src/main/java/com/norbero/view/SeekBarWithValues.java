/*
 * Puts an inner SeekBar, which takes the free width, beside a text that shows the current value,
 * or a dash when the value is unknown. The inner bar's listener forwards only moves made by the
 * user. setValue reports values set from code itself, with fromUser false, so the outer listener
 * hears each change once. The value field is written only by show, and both setValue and user
 * moves go through it.
 */
package com.norbero.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A seek bar with its value written beside it. The value is -1 while unknown. Its listener gets
 * the value, -1 included, each time it is set or moved.
 */
public class SeekBarWithValues extends LinearLayout {

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private SeekBar seekBar;
    private TextView valueText;
    private int value = -1;
    private SeekBar.OnSeekBarChangeListener listener;

    public SeekBarWithValues(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        seekBar = new SeekBar(context);
        // The maximum comes from android:max in the layout, or 100 when it is not given.
        seekBar.setMax(attrs.getAttributeIntValue(ANDROID, "max", 100));
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        valueText = new TextView(context);
        valueText.setMinEms(3);
        valueText.setGravity(Gravity.END);
        addView(valueText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Progress set by setValue also arrives here with fromUser false and is dropped,
                // because setValue notifies the listener itself.
                if (fromUser) {
                    show(progress);
                    if (listener != null) {
                        listener.onProgressChanged(bar, progress, true);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                if (listener != null) {
                    listener.onStartTrackingTouch(bar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (listener != null) {
                    listener.onStopTrackingTouch(bar);
                }
            }
        });
        // Passes an enabled state read from the layout on to the inner bar.
        setEnabled(isEnabled());
        show(-1);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the value, -1 for unknown; a value above the maximum is lowered to it.
     */
    public void setValue(int v) {
        // With max 100: 150 gives 100, 40 gives 40, and -5 gives -1, which leaves the bar at 0 and
        // shows a dash.
        int shown = v < 0 ? -1 : Math.min(v, seekBar.getMax());
        seekBar.setProgress(Math.max(shown, 0));
        show(shown);
        if (listener != null) {
            listener.onProgressChanged(seekBar, shown, false);
        }
    }

    public int getValue() {
        return value;
    }

    public void setMax(int max) {
        seekBar.setMax(max);
        // The unknown value, -1, is never above max, so it stays unknown.
        if (value > max) {
            setValue(max);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        seekBar.setEnabled(enabled);
    }

    private void show(int v) {
        value = v;
        valueText.setText(v < 0 ? "-" : String.valueOf(v));
    }
}

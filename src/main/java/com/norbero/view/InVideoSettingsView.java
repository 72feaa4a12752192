/*
 * Builds a floating picker for one live setting. setContent stores the title, choices, selected
 * index and setting kind, then replaces this layout's children with a scrolling panel holding a
 * title and choice buttons, laid out upright or turned 90 or 270 degrees. For the two exposure
 * kinds, part of the range is offered by a seek bar, whose position is converted to and from the
 * selected index. Button taps and seek-bar releases report the old index, the new index and the
 * setting kind to the registered listener, and the view never changes its own selection. rotate
 * re-runs setContent with the stored state, so setContent has to run first.
 */
package com.norbero.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;

import com.norbero.cloud.MyApplication;
import com.norbero.cloud.R;
import com.norbero.utils.Utils;

/**
 * The fields from title to parameter hold the state of the last setContent call, so rotate can
 * rebuild the same content for a new orientation.
 */
public class InVideoSettingsView extends RelativeLayout {

    private String title;
    private String[] choices;
    private LiveSettings parameter;
    /**
     * Only setContent changes this, so every callback reports the selection as it was when the
     * panel was last built.
     */
    private int selected;
    /**
     * Seek-bar position, seeded from selected by setContent and then updated on every progress
     * change. The release handler turns it back into a setting value.
     */
    private int seekBarValue;
    private OnSettingChangedListener onSettingChangedListener;
    /**
     * Pixel sizes converted once from dp for the screen density. Every constructor calls init, so
     * they are set before any layout is built.
     */
    private int dp2, dp8, dp10, dp35, dp130, dp200;

    public enum LiveSettings {
        STREAM,
        GPOUT,
        ICR_LED,
        EXPOSURE,
        AUTO_IRIS,
        MAX_GAIN,
        NIGHT_EXPOSURE,
        QUALITY,
        LAYOUT,
        PRIVACY
    }

    public interface OnSettingChangedListener {
        /**
         * @param oldValue currently selected value
         * @param newValue value chosen by the user
         * @param parameter type of changed parameter
         */
        void onChange(int oldValue, int newValue, LiveSettings parameter);
    }

    public InVideoSettingsView(Context context) {
        super(context);
        init();
    }

    public InVideoSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InVideoSettingsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public InVideoSettingsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on this view that no child consumes hides the picker. Nothing in this
                // class makes it visible again.
                if (getVisibility() == VISIBLE) {
                    setVisibility(INVISIBLE);
                }
            }
        });
        dp2 = Utils.dpToPx(2, getContext());
        dp8 = Utils.dpToPx(8, getContext());
        dp10 = Utils.dpToPx(10, getContext());
        dp35 = Utils.dpToPx(35, getContext());
        dp130 = Utils.dpToPx(130, getContext());
        dp200 = Utils.dpToPx(200, getContext());
    }

    /**
     * Add a seekbar to a view
     *
     * @param degreesRotation 0 for a horizontal seekbar, 90 for a vertical one, any other value for the inverted vertical one
     */
    private void addSeekBar(int degreesRotation, int max, int value, ViewGroup parent, int resourceMinIcon, int resourceMaxIcon) {
        // The seek bar and its two icons go in one strip. The strip is vertical when the panel is
        // turned, so the bar runs across the rotated content.
        LinearLayout linearLayout = new LinearLayout(getContext());
        if (degreesRotation != 0)
            linearLayout.setOrientation(LinearLayout.VERTICAL);
        else
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        ImageView minSeek = new ImageView(getContext());
        minSeek.setImageResource(resourceMinIcon);
        minSeek.setLayoutParams(new ViewGroup.LayoutParams(dp35, dp35));

        ImageView maxSeek = new ImageView(getContext());
        maxSeek.setImageResource(resourceMaxIcon);
        maxSeek.setLayoutParams(new ViewGroup.LayoutParams(dp35, dp35));

        SeekBar seekBarObject;
        // At 90 and 0 degrees the order is min icon, bar, max icon. Any other angle puts the max
        // icon first, so the icon order matches how that layout is turned.
        if (degreesRotation == 90) {
            seekBarObject = new RotatedSeekBar(getContext(), false);
            // A turned bar swaps the upright size of 130 by 35 dp to 35 by 130 dp.
            seekBarObject.setLayoutParams(new ViewGroup.LayoutParams(dp35, dp130));
            linearLayout.addView(minSeek);
            linearLayout.addView(seekBarObject);
            linearLayout.addView(maxSeek);
        } else if (degreesRotation == 0) {
            seekBarObject = new SeekBar(getContext());
            seekBarObject.setLayoutParams(new ViewGroup.LayoutParams(dp130, dp35));
            linearLayout.addView(minSeek);
            linearLayout.addView(seekBarObject);
            linearLayout.addView(maxSeek);
        }else {
            seekBarObject = new RotatedSeekBar(getContext(), true);
            seekBarObject.setLayoutParams(new ViewGroup.LayoutParams(dp35, dp130));
            linearLayout.addView(maxSeek);
            linearLayout.addView(seekBarObject);
            linearLayout.addView(minSeek);
        }
        seekBarObject.setMax(max);
        // A value above max starts the bar at 0. For example, an exposure index of 1 gives 11 - 1
        // = 10, which is above 9, so the bar starts at 0.
        seekBarObject.setProgress((seekBarObject != null && value > max) ? 0 : value);
        seekBarObject.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is only recorded here. The listener is told once, when the finger
                // lifts, so dragging does not report each step.
                seekBarValue = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (onSettingChangedListener != null) {
                    if (parameter == LiveSettings.EXPOSURE) {
                        // Inverts the mapping used in setContent. Exposure index 5 starts the bar
                        // at 9 - (5 - 2) = 6, and releasing at 6 reports 11 - 6 = 5. The bar's
                        // range 0..9 therefore covers indices 11 down to 2.
                        onSettingChangedListener.onChange(selected, 11 - seekBarValue, parameter);
                    } else if (parameter == LiveSettings.NIGHT_EXPOSURE) {
                        // Night exposure works the same way with max 6: index = 7 - progress, so
                        // the bar covers indices 7 down to 1.
                        onSettingChangedListener.onChange(selected, 7 - seekBarValue, parameter);
                    }
                }
            }
        });
        parent.addView(linearLayout);
    }

    public void setOnSettingChangedListener(OnSettingChangedListener onSettingChangedListener){
        this.onSettingChangedListener = onSettingChangedListener;
    }

    /**
     * Rebuild the view for a different orientation
     *
     * @param orientation 1 for portrait, 3 or 4 for the rotated layouts, -1 to use the display rotation
     */
    public void rotate(int orientation) {
        // Does nothing until setContent has stored a title, choices and parameter.
        if (title != null && choices != null && parameter != null)
            setContent(title, choices, selected, parameter, orientation);
    }

    /**
     * Set the content of the layout
     *
     * @param title Title of the view
     * @param choices Options to be listed in the view
     * @param selected Selected option index
     * @param parameter type of parameter
     * @param orientation 1 for portrait, 3 or 4 for the rotated layouts, -1 to use the display rotation
     */
    public void setContent(String title, String[] choices, int selected, LiveSettings parameter, int orientation) {
        this.title = title;
        this.choices = choices;
        this.selected = selected;
        this.parameter = parameter;
        // The display rotation only yields Configuration.ORIENTATION_LANDSCAPE or
        // ORIENTATION_PORTRAIT. The display turns the content itself, so both lay it out unturned.
        if(orientation == -1) {
            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int degrotation =display.getRotation();
            if (degrotation == Surface.ROTATION_90 || degrotation == Surface.ROTATION_270) {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            } else {
                orientation = Configuration.ORIENTATION_PORTRAIT;
            }
        }

        // The content is built inside linearLayout first and only then wrapped in parentView,
        // which scrolls vertically when upright and horizontally when turned.
        ViewGroup parentView = null;
        LinearLayout linearLayout = new LinearLayout(getContext());
        int degreesRotation = 0;
        // Only 1, 2, 3 and 4 create parentView and set degreesRotation.
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
            case Configuration.ORIENTATION_PORTRAIT:
                degreesRotation = 0;
                parentView = new ScrollView(getContext());
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                break;
            case MyApplication.ORIENTATION_LANDSCAPE_NORMAL:
                degreesRotation = 90;
                parentView = new HorizontalScrollView(getContext());
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                break;
            case MyApplication.ORIENTATION_LANDSCAPE_INVERTED:
                degreesRotation = 270;
                parentView = new HorizontalScrollView(getContext());
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                break;
        }
        // Exposure shows buttons only for choices 0 and 1, and night exposure only for choice 0.
        // The rest of their range is reached through the seek bar, so choices must hold at least
        // that many entries.
        int numberOfButtons = choices.length;
        if (parameter == LiveSettings.EXPOSURE) {
            numberOfButtons = 2;
        } else if (parameter == LiveSettings.NIGHT_EXPOSURE) {
            numberOfButtons = 1;
        }
        // The 90-degree layout adds the seek bar first, then the buttons from last to first, then
        // the title. This makes it the mirror of the 270-degree layout, which adds the title, the
        // buttons in order and the bar last.
        if (degreesRotation == 90) {
            if (parameter == LiveSettings.EXPOSURE) {
                seekBarValue = 9 - (selected - 2);
                addSeekBar(degreesRotation, 9, seekBarValue, linearLayout, R.drawable.sun_dark, R.drawable.sun_light);
            } else if (parameter == LiveSettings.NIGHT_EXPOSURE) {
                seekBarValue = 6 - (selected - 1);
                addSeekBar(degreesRotation, 6, seekBarValue, linearLayout, R.drawable.moon_dark, R.drawable.moon_light);
            }
            // RotatedButton with false draws its text turned 90 degrees clockwise, wrapped into
            // several lines when too wide, and measures itself 200 dp tall.
            Button titleButton = new RotatedButton(getContext(), false, title, Color.BLACK);
            titleButton.setBackgroundColor(Color.TRANSPARENT);
            titleButton.setClickable(false);

            for (int i = numberOfButtons - 1; i >= 0; i--) {
                Button button;
                // The current choice is drawn in red and every other choice in black.
                if (i == selected) {
                    button = new RotatedButton(getContext(), false, choices[i], Color.RED);
                } else {
                    button = new RotatedButton(getContext(), false, choices[i], Color.BLACK);
                }
                // Copied into finals so each listener keeps the index of its own button and the
                // selection at build time.
                final int oldValue = selected;
                final int newValue = i;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onSettingChangedListener != null) {
                            onSettingChangedListener.onChange(oldValue, newValue, parameter);
                        }
                    }
                });
                button.setPadding(dp10, dp8, dp10, dp8);
                button.setWidth(dp200);
                LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                buttonLayoutParams.setMargins(dp2, dp2, dp2, dp2);
                button.setLayoutParams(buttonLayoutParams);
                button.setBackgroundResource(R.drawable.background_image_button);
                linearLayout.addView(button);
            }
            titleButton.setWidth(dp200);
            linearLayout.addView(titleButton);
        } else {
            Button titleButton;
            // Only 270 degrees reaches this branch as a turned layout, so its RotatedButton gets
            // true to rotate 270 degrees clockwise.
            if (degreesRotation != 0) {
                titleButton = new RotatedButton(getContext(), true, title, Color.BLACK);
                titleButton.setBackgroundColor(Color.TRANSPARENT);
                titleButton.setClickable(false);
            } else {
                titleButton = new Button(getContext());
                titleButton.setTextColor(Color.BLACK);
                titleButton.setBackgroundColor(Color.TRANSPARENT);
                titleButton.setClickable(false);
                titleButton.setText(title);
            }
            titleButton.setWidth(dp200);
            linearLayout.addView(titleButton);

            for (int i = 0; i < numberOfButtons; i++) {
                Button button;
                if (degreesRotation == 0) {
                    button = new Button(getContext());
                    if (i == selected) {
                        button.setTextColor(Color.RED);
                    }
                    button.setText(choices[i]);
                } else {
                    if (i == selected) {
                        button = new RotatedButton(getContext(), true, choices[i], Color.RED);
                    } else {
                        button = new RotatedButton(getContext(), true, choices[i], Color.BLACK);
                    }
                }
                final int oldValue = selected;
                final int newValue = i;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onSettingChangedListener != null) {
                            onSettingChangedListener.onChange(oldValue, newValue, parameter);
                        }
                    }
                });
                button.setPadding(dp10, dp8, dp10, dp8);
                button.setWidth(dp200);
                LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                buttonLayoutParams.setMargins(dp2, dp2, dp2, dp2);
                button.setLayoutParams(buttonLayoutParams);
                button.setBackgroundResource(R.drawable.background_image_button);
                linearLayout.addView(button);
            }
            // In the upright and 270-degree layouts the seek bar comes after the buttons, using
            // the same index-to-progress mapping as the 90-degree branch.
            if (parameter == LiveSettings.EXPOSURE) {
                seekBarValue = 9 - (selected - 2);
                addSeekBar(degreesRotation, 9, seekBarValue, linearLayout, R.drawable.sun_dark, R.drawable.sun_light);
            } else if (parameter == LiveSettings.NIGHT_EXPOSURE) {
                seekBarValue = 6 - (selected - 1);
                addSeekBar(degreesRotation, 6, seekBarValue, linearLayout, R.drawable.moon_dark, R.drawable.moon_light);
            }
        }
        parentView.addView(linearLayout);

        // Both gradient colors are the same light background color, so the panel gets a
        // single-color fill with corners rounded by 3 px.
        GradientDrawable gradDrawable = new GradientDrawable(
                GradientDrawable.Orientation.BR_TL,
                new int[]{getResources().getColor(android.R.color.background_light),
                getResources().getColor(android.R.color.background_light)});
        gradDrawable.setGradientCenter(getWidth() / 2, getHeight() / 2);

        gradDrawable.setGradientRadius(50);
        gradDrawable.setCornerRadius(3);
        // setBackground exists only from API 16, so older systems use setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT < 16) {
            parentView.setBackgroundDrawable(gradDrawable);
        } else {
            parentView.setBackground(gradDrawable);
        }
        parentView.setPadding(dp10, dp10, dp10, dp10);
        LayoutParams parentParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        parentParams.addRule(CENTER_IN_PARENT);
        parentView.setLayoutParams(parentParams);
        // Clearing first makes repeated setContent or rotate calls replace the panel instead of
        // stacking a new one on top.
        this.removeAllViews();
        this.addView(parentView);
    }
}

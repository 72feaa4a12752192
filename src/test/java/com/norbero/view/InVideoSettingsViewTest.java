/*
 * Checks under Robolectric that the overlay panel, built on a display turned to landscape, holds
 * its choices in a single scrolling child, and that a turned button built from an attribute set
 * gets a width when measured.
 */
package com.norbero.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.Surface;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

/**
 * The panel of choices laid over the video, and its turned buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class InVideoSettingsViewTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void onALandscapeDisplayThePanelFollowsTheDisplay() {
        // The rotation is set before the panel is constructed, so the display reads as landscape
        // from the start.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        InVideoSettingsView panel = new InVideoSettingsView(app);
        panel.setContent("Stream", new String[]{"High", "Low"}, 0, InVideoSettingsView.LiveSettings.STREAM, -1);
        assertEquals(1, panel.getChildCount());
        assertTrue(panel.getChildAt(0) instanceof ScrollView);
    }

    @Test
    public void aTurnedButtonFromALayoutIsMeasured() {
        RotatedButton button = new RotatedButton(app, Robolectric.buildAttributeSet().build());
        // Both specs of 0 mean UNSPECIFIED with size 0, so the width comes only from the button's
        // own content.
        button.measure(0, 0);
        assertTrue(button.getMeasuredWidth() > 0);
    }
}

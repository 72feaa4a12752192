/*
 * Checks SettingsAdapter against a small host activity whose Settings object the tests change
 * directly. Each test builds an adapter over an array or a live list, alters the list or the
 * host's settings afterwards, and reads back rows, counts or enabled flags. Because the settings
 * change after the adapter is built, the tests expect the adapter to read them through the host
 * each time rather than keep its own copy.
 */
package com.norbero.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norbero.cloud.R;
import com.norbero.cloudsdk.Settings;
import com.norbero.interfaces.ActivityWithSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsAdapterTest {

    public static class Host extends Activity implements ActivityWithSettings {
        /**
         * A plain field, so assigning into it in a test changes what getSettings hands the
         * adapter.
         */
        Settings settings = new Settings();

        @Override
        public Settings getSettings() {
            return settings;
        }
    }

    /**
     * JUnit makes a new test object for each test, so each test gets a fresh host with fresh
     * Settings.
     */
    private final Host host = Robolectric.buildActivity(Host.class).create().get();

    @Test
    public void rowsAreItsOwnTextRowsNotTheLayoutGiven() {
        // The layout given is a camera-list row, yet the test expects a plain TextView showing b.
        SettingsAdapter adapter = new SettingsAdapter(host, R.layout.list_camera_element, new String[]{"a", "b"});
        TextView row = (TextView) adapter.getView(1, null, new FrameLayout(host));
        assertEquals("b", row.getText().toString());
    }

    @Test
    public void aListChangedLaterShowsAfterNotify() {
        // Starts with one empty entry; the later add must show, so the adapter is expected to keep
        // this list itself, not a copy.
        List<String> ssids = new ArrayList<>(Arrays.asList(""));
        SettingsAdapter adapter = new SettingsAdapter(host, R.layout.list_camera_element, ssids, true);
        ssids.add("home");
        // The test expects row 1 to take signal 0, so the empty first row has no signal of its
        // own: home at position 1 reads 70 and shows home (70%).
        host.settings.wifiSsidSignal = new int[]{70};
        adapter.notifyDataSetChanged();
        assertEquals(2, adapter.getCount());
        TextView row = (TextView) adapter.getDropDownView(1, null, new FrameLayout(host));
        assertEquals("home (70%)", row.getText().toString());
    }

    @Test
    public void recordingTypesTheCameraLacksAreOff() {
        SettingsAdapter adapter = new SettingsAdapter(host, R.layout.list_camera_element,
                host.getResources().getStringArray(R.array.rec_type_array), true);
        // With GPIN recording on and PIR off, position 3 is expected enabled and position 4
        // disabled, while position 2 stays enabled.
        host.settings.gpinRecordEnabled = 1;
        host.settings.pirRecordEnabled = 0;
        assertTrue(adapter.isEnabled(3));
        assertFalse(adapter.isEnabled(4));
        assertTrue(adapter.isEnabled(2));
    }
}

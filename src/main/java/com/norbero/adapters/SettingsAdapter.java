package com.norbero.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norbero.cloud.R;
import com.norbero.cloudsdk.Settings;
import com.norbero.interfaces.ActivityWithSettings;

import java.util.Arrays;
import java.util.List;

/**
 * Spinner adapter for camera settings. It builds plain text rows of its own: the layout it is
 * given is not used for them. With withSettings, the rows follow the settings of the hosting
 * ActivityWithSettings: recording types the camera cannot use are disabled, and Wi-Fi networks
 * show their signal.
 */
public class SettingsAdapter extends ArrayAdapter<String> {

    private boolean withSettings;
    private boolean recTypes;

    public SettingsAdapter(Context context, int resource, String[] items) {
        this(context, resource, items, false);
    }

    public SettingsAdapter(Context context, int resource, String[] items, boolean withSettings) {
        this(context, resource, Arrays.asList(items), withSettings);
    }

    /**
     * The list is kept, not copied: later changes to it show after notifyDataSetChanged.
     */
    public SettingsAdapter(Context context, int resource, List<String> items, boolean withSettings) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.withSettings = withSettings && context instanceof ActivityWithSettings;
        recTypes = items.equals(Arrays.asList(context.getResources().getStringArray(R.array.rec_type_array)));
    }

    @Override
    public boolean areAllItemsEnabled() {
        return !withSettings;
    }

    /**
     * Recording types 3, 4 and 5 (alarm input, PIR, audio) are off when the camera reports it
     * cannot record on that event.
     */
    @Override
    public boolean isEnabled(int position) {
        Settings settings = getSettings();
        if (settings == null || !recTypes) {
            return true;
        }
        switch (position) {
            case 3:
                return settings.gpinRecordEnabled != 0;
            case 4:
                return settings.pirRecordEnabled != 0;
            case 5:
                return settings.audioRecordEnabled != 0;
            default:
                return true;
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getDropDownView(position, convertView, parent);
        row.setEnabled(isEnabled(position));
        Settings settings = getSettings();
        // Wi-Fi lists start with an empty entry, so row p is network p-1.
        if (settings != null && !recTypes && position > 0 && position - 1 < settings.wifiSsidSignal.length) {
            row.setText(getItem(position) + " (" + settings.wifiSsidSignal[position - 1] + "%)");
        }
        return row;
    }

    private Settings getSettings() {
        return withSettings ? ((ActivityWithSettings) getContext()).getSettings() : null;
    }
}

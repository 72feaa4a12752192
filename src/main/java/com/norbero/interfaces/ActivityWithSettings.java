package com.norbero.interfaces;

import com.norbero.cloudsdk.Settings;

/**
 * A screen that shows a camera's settings; its adapters read them from here.
 */
public interface ActivityWithSettings {
    Settings getSettings();
}

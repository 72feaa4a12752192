/*
 * Opens a camera's settings menu once the camera's settings have loaded. onCreate picks the camera
 * by the intent's index, falling back to the app's last index, and shows a progress dialog that
 * cannot be cancelled. It starts loading settings only when the camera has none, then polls them
 * every 500 ms on the main thread through waitForSettings. On success the dialog closes and every
 * child of the settings button group is enabled; on error a toast appears and the buttons are left
 * as they are. Each button opens its screen for the same camera index.
 */
package com.norbero.cloud;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norbero.cloudsdk.Camera;
import com.norbero.cloudsdk.Settings;
import com.norbero.utils.Utils;

/**
 * A camera's advanced settings: it loads the camera's settings, then leads to recording, the
 * e-mail of each event type, date and time, and the other settings.
 */
public class SettingsActivity extends AppCompatActivity {

    private MyApplication myApp;
    private Camera camera;
    private int camIndex;
    private ProgressDialog dialog;
    private final Handler handler = new Handler();
    /**
     * Runs on the main thread through handler, so it can touch the dialog and views directly, and
     * re-posts itself until it sees a finished settings object.
     */
    private final Runnable waitForSettings = new Runnable() {
        @Override
        public void run() {
            Settings settings = camera.getSettings();
            // A null object also keeps the poll going, so a camera that holds no settings yet is
            // waited for rather than treated as an error.
            if (settings == null || !settings.ready) {
                handler.postDelayed(this, 500);
                return;
            }
            dialog.dismiss();
            if (settings.error) {
                Toast.makeText(myApp, R.string.get_settings_error, Toast.LENGTH_LONG).show();
                return;
            }
            ViewGroup buttons = (ViewGroup) findViewById(R.id.settingsButtons);
            for (int i = 0; i < buttons.getChildCount(); i++) {
                buttons.getChildAt(i).setEnabled(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp = (MyApplication) getApplication();
        myApp.useLanguage();
        setContentView(R.layout.activity_settings);
        Utils.lockScreenRotation(this);
        camIndex = getIntent().getIntExtra(MainActivity.EXTRA_CAM_INDEX, myApp.getLastIndex());
        camera = myApp.getCamera(camIndex);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.title_settings_activity);
        getSupportActionBar().setSubtitle(camera.getName() + " - " + getString(R.string.camera));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.please_wait));
        dialog.show();
        // An existing settings object, whether ready or still loading, is reused, so reopening
        // this screen does not start a second load.
        if (camera.getSettings() == null) {
            camera.startGetSettings();
        }
        handler.post(waitForSettings);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending poll keeps it from dismissing the dialog or enabling buttons of an
        // activity that is gone.
        handler.removeCallbacks(waitForSettings);
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Every screen receives the camera index; only the e-mail screen uses the event type, and the
     * others are sent 0.
     */
    private void open(Class<?> screen, int eventType) {
        Intent intent = new Intent(this, screen);
        intent.putExtra(MainActivity.EXTRA_CAM_INDEX, camIndex);
        intent.putExtra(EventEmailSettingsActivity.EXTRA_EVENT_TYPE, eventType);
        startActivity(intent);
    }

    public void recording(View view) {
        open(RecordingSettingsActivity.class, 0);
    }

    public void email(View view) {
        // The button's tag must hold the event type as a decimal string, for example "2"; a tag
        // that is not a number makes parseInt throw NumberFormatException.
        open(EventEmailSettingsActivity.class, Integer.parseInt((String) view.getTag()));
    }

    public void dateTime(View view) {
        open(DateTimeActivity.class, 0);
    }

    public void miscellaneous(View view) {
        open(MiscellaneousSettingsActivity.class, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

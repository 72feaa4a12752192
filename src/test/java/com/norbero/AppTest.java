package com.norbero;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;

import com.norbero.cloud.LoginActivity;
import com.norbero.cloud.MainActivity;
import com.norbero.cloud.MyApplication;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stub.CloudServer;

/**
 * Base of the tests that drive the app from its start, with the stand-ins running: the phone is
 * on the home Wi-Fi unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected MyApplication app;
    protected CloudServer cloud;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void startPhone() throws java.io.IOException {
        Helper.newProcess();
        Start.standIns();
        stub.DeviceSimulator.restart();
        cloud = CloudServer.start();
        cloud.reset();
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // Storage was allowed on this phone before; it is mounted and has room.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
        onWifi("HomeNet");
    }

    @After
    public void stopPhone() {
        for (ActivityController<?> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // Already finished.
            }
        }
        app.exit();
    }

    protected void onWifi(String ssid) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(ssid != null);
        if (ssid != null) {
            shadowOf(wifi.getConnectionInfo()).setSSID("\"" + ssid + "\"");
        }
    }

    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        opened.add(c);
        return c.get();
    }

    protected <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(app, screen));
    }

    /** Opens the screen the given one started last. */
    protected <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from, next);
        return open(screen, next);
    }

    /** The controller that drives a screen opened here. */
    protected ActivityController<?> controllerOf(Activity screen) {
        for (ActivityController<?> c : opened) {
            if (c.get() == screen) {
                return c;
            }
        }
        throw new AssertionError(screen + " was not opened here");
    }

    /** Hands an intent to a running screen, as a tapped notification does. */
    protected void newIntent(Activity screen, Intent intent) {
        controllerOf(screen).newIntent(intent);
    }

    /** Signs in from the login screen and opens the main screen that follows. */
    protected MainActivity login(String username, String password) {
        return login(username, password, true);
    }

    /** Signs in, with "remember me" checked or not, and opens the main screen that follows. */
    protected MainActivity login(String username, String password, boolean remember) {
        LoginActivity login = open(LoginActivity.class);
        ((android.widget.EditText) login.findViewById(com.norbero.cloud.R.id.editTextLoginUsername)).setText(username);
        ((android.widget.EditText) login.findViewById(com.norbero.cloud.R.id.editTextLoginPassword)).setText(password);
        ((android.widget.CheckBox) login.findViewById(com.norbero.cloud.R.id.checkBoxLoginRememberMe)).setChecked(remember);
        login.login(null);
        final LoginActivity l = login;
        Helper.await("main screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(l).peekNextStartedActivity() != null;
            }
        });
        final MainActivity main = follow(login, MainActivity.class);
        Helper.await("device list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !main.isWaiting();
            }
        });
        return main;
    }

    /** Signs in with the home button: the main screen after its LAN search. */
    protected MainActivity loginHome() {
        LoginActivity login = open(LoginActivity.class);
        login.loginHome(null);
        final MainActivity main = follow(login, MainActivity.class);
        Helper.await("LAN search", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !main.isWaiting();
            }
        });
        return main;
    }

    /** The row the main screen's list shows for the device, as the application holds it. */
    protected View rowOf(MainActivity main, CloudDevice device) {
        Helper.idle(100);
        android.support.v4.app.Fragment f = main.getSupportFragmentManager().getFragments().get(0);
        android.view.ViewGroup refresh = (android.view.ViewGroup) f.getView();
        android.widget.ListView list = null;
        for (int i = 0; i < refresh.getChildCount(); i++) {
            if (refresh.getChildAt(i) instanceof android.widget.ListView) {
                list = (android.widget.ListView) refresh.getChildAt(i);
            }
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == device) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError(device.getUID() + " is not listed");
    }

    /** Opens the drawer, picks an item and lets the drawer close. */
    protected void select(MainActivity main, int item) {
        android.support.design.widget.NavigationView drawer =
                (android.support.design.widget.NavigationView) main.findViewById(com.norbero.cloud.R.id.drawer);
        android.support.v4.widget.DrawerLayout layout =
                (android.support.v4.widget.DrawerLayout) main.findViewById(com.norbero.cloud.R.id.drawerMainLayout);
        layout.openDrawer(drawer, false);
        drawer.getMenu().performIdentifierAction(item, 0);
        // The drawer's closing slide is not drawn here: it ends at once.
        layout.closeDrawer(drawer, false);
        Helper.idle(200);
    }

    /** Waits until the video screen shows its first frame. */
    protected static void awaitPicture(final com.norbero.cloud.VideoActivity video) {
        Helper.await("first frame", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return video.findViewById(com.norbero.cloud.R.id.videoProgress).getVisibility() == View.GONE;
            }
        });
    }

    /**
     * Pauses and resumes a screen playing a recording, then changes its stream: each time it goes
     * on showing the recording, whose time shown holds the given text.
     */
    protected void assertPlaysOn(com.norbero.cloud.VideoActivity video, String time) {
        final android.widget.TextView shown = (android.widget.TextView) video.findViewById(com.norbero.cloud.R.id.videoTime);
        for (int step = 0; step < 2; step++) {
            if (step == 0) {
                controllerOf(video).pause().resume();
            } else {
                video.onChange(0, 1, com.norbero.view.InVideoSettingsView.LiveSettings.STREAM);
            }
            awaitPicture(video);
            shown.setText("");
            Helper.await("time shown", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return shown.getText().length() > 0;
                }
            });
            org.junit.Assert.assertTrue(shown.getText().toString(), shown.getText().toString().contains(time));
        }
    }

    /** Waits until the latest toast shows the text. */
    protected static void awaitToast(final int text) {
        Helper.await("toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return RuntimeEnvironment.getApplication().getString(text).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Waits until the latest alert dialog shows the message. */
    protected static void awaitDialog(final int message) {
        Helper.await("dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
                return d != null && RuntimeEnvironment.getApplication().getString(message).equals(String.valueOf(shadowOf(d).getMessage()));
            }
        });
    }

    protected void awaitState(final CloudDevice device, final Device.State state) {
        Helper.await(device.getUID() + " " + state, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return device.getState() == state;
            }
        });
    }
}

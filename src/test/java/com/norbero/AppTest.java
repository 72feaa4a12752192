package com.norbero;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
    public void startPhone() {
        Helper.newProcess();
        Start.standIns();
        cloud = CloudServer.start();
        app = (MyApplication) RuntimeEnvironment.getApplication();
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

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull(v);
        v.performClick();
    }

    /** Signs in from the login screen and opens the main screen that follows. */
    protected MainActivity login(String username, String password) {
        LoginActivity login = open(LoginActivity.class);
        ((android.widget.EditText) login.findViewById(com.norbero.cloud.R.id.editTextLoginUsername)).setText(username);
        ((android.widget.EditText) login.findViewById(com.norbero.cloud.R.id.editTextLoginPassword)).setText(password);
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

    protected void awaitState(final CloudDevice device, final Device.State state) {
        Helper.await(device.getUID() + " " + state, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return device.getState() == state;
            }
        });
    }
}

/*
 * Robolectric tests of signing in against the stub cloud in the inherited cloud field. Each test
 * either signs in through the inherited login helpers or drives LoginActivity directly. It then
 * checks what the app holds through app.getDevice, the rows drawn in MainActivity and the
 * LoginActivity shared preferences.
 */
package com.norbero.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norbero.AppTest;
import com.norbero.Helper;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Device;
import com.norbero.net.WebCloudClient;
import com.norbero.view.MyNavigationView;

import org.junit.Test;

import java.util.concurrent.Callable;

public class LoginTest extends AppTest {

    @Test
    public void signingInListsTheAccountsDevicesInTheirSections() {
        MainActivity main = login("mario", "secret1");
        CloudDevice garden = app.getDevice("NRBCAM00000000000001");
        CloudDevice shop = app.getDevice("NRBNVR00000000000002");
        // GARDEN is owned by the signed-in account, while the shop NVR is not owned but
        // authorized, and that split decides which section draws each row.
        assertTrue(garden.isMine() && !shop.isMine() && shop.isAuthorized());
        // The name on the row is read only once the device has reached READY.
        awaitState(garden, Device.State.READY);
        assertEquals("Garden", ((TextView) rowOf(main, garden).findViewById(R.id.firstLine)).getText().toString());
        // In the section shown after sign-in, the shared NVR's row has no firstLine view. It gets
        // one only after the drawer switches to the friends' NVR section.
        assertNull(rowOf(main, shop).findViewById(R.id.firstLine));
        select(main, R.id.navigation_item_friends_nvr);
        assertEquals("Shop NVR", ((TextView) rowOf(main, shop).findViewById(R.id.firstLine)).getText().toString());
        // The plain two-argument login keeps the typed password in the LoginActivity preferences.
        assertEquals("secret1", app.getSharedPreferences("LoginActivity", 0).getString("password", null));
    }

    @Test
    public void withoutRememberThePasswordServesOnlyThisSession() {
        final MainActivity main = login("mario", "secret1", false);
        // With remember set to false, an empty password is stored instead of the typed one.
        assertEquals("", app.getSharedPreferences("LoginActivity", 0).getString("password", null));
        // The rename is made only in the stub cloud, so the app can see it only by reading the
        // cloud again with the password held for this session.
        cloud.devices.get("NRBCAM00000000000001").name = "Front door";
        main.actionReload();
        Helper.await("reload with the session's password", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                CloudDevice garden = app.getDevice("NRBCAM00000000000001");
                // The null check covers the moments when the device is not in the app's list.
                return !main.isLoading() && garden != null && garden.getName().equals("Front door");
            }
        });
    }

    @Test
    public void aCallOutsideASessionFailsWithItsErrorValue() {
        // This client was never signed in, so every call fails: the int result and the exit code
        // are CONNECTION_ERROR, and the calls returning objects give null.
        WebCloudClient client = new WebCloudClient(app);
        assertEquals(WebCloudClient.CONNECTION_ERROR, client.cloudUpdateUserLang("en-GB"));
        assertEquals(WebCloudClient.CONNECTION_ERROR, client.cloudCheckUid("NRBCAM00000000000004").getExitCode());
        assertNull(client.cloudGetCamGuests("NRBCAM00000000000001"));
        assertNull(client.cloudGetUserInfo());
        assertNull(client.cloudCheckFw("NRBCAM00000000000001", 100));
    }

    @Test
    public void aWrongPasswordOrAnEmptyNameIsRefused() {
        final LoginActivity login = open(LoginActivity.class);
        EditText user = (EditText) login.findViewById(R.id.editTextLoginUsername);
        user.setText("");
        // login is the button handler, so it is called with a null View.
        login.login(null);
        // An empty username is refused on the field itself, before any cloud reply is awaited.
        assertNotNull(user.getError());
        user.setText("mario");
        ((EditText) login.findViewById(R.id.editTextLoginPassword)).setText("wrong");
        login.login(null);
        awaitToast(R.string.toast_unauthorized);
        // A refused login starts no other activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void theHomeButtonShowsOnlyTheLanDevices() {
        MainActivity main = loginHome();
        // The home login leaves the app offline, and the drawer titles switch to their home
        // strings.
        assertTrue(app.isOffline());
        assertEquals(main.getString(R.string.tlc_home), main.getSupportActionBar().getTitle());
        MyNavigationView drawer = (MyNavigationView) main.findViewById(R.id.drawer);
        assertEquals(main.getString(R.string.nvr_home), drawer.getTitle(MainActivity.NVR_MINE));
        // The friends' cameras section cannot be chosen while offline.
        assertFalse(drawer.getMenu().getItem(MainActivity.TLC_FRIEND).isEnabled());
        assertNotNull(app.getDevice("NRBCAM00000000000001"));
        assertNotNull(app.getDevice("NRBNVR00000000000001"));
        // Only devices found on the LAN are listed, so a cloud-only camera is absent.
        assertNull(app.getDevice("NRBCAM00000000000002"));
        // Found on the LAN without a PIN: the row asks for it.
        View row = rowOf(main, app.getDevice("NRBCAM00000000000001"));
        // The overlay is the visible prompt for the missing PIN.
        assertEquals(View.VISIBLE, row.findViewById(R.id.overlay).getVisibility());
    }
}

package com.norbero.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norbero.AppTest;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Device;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void signingInShowsTheAccountsDevices() {
        MainActivity main = login("mario", "secret1");
        assertNotNull(app.getDevice("NRBCAM00000000000001"));
        CloudDevice shop = app.getDevice("NRBNVR00000000000002");
        assertNotNull(shop);
        assertTrue(!shop.isMine() && shop.isAuthorized());
        awaitState(app.getDevice("NRBCAM00000000000001"), Device.State.READY);

    }
}

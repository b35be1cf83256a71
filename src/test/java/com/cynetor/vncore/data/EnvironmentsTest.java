package com.cynetor.vncore.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.cynetor.venue.StartRoutes;
import com.cynetor.venue.VenueServer;
import com.cynetor.venue.Wait;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.utils.Device;
import com.cynetor.vncore.utils.Screen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentsTest {
    private final VenueServer m_Server = new VenueServer();

    @Before
    public void setUp() throws Exception {
        m_Server.start();
        Context context = RuntimeEnvironment.getApplication();
        Storage.initInstance(context);
        Screen.initialize(context);
        Device.initInstance(context);
        Settings.initInstance(context, "stadium", "1.4.12");
        Settings.getInstance().setConfigHost(m_Server.base().replaceAll("/$", ""));
        Requests.initInstance(context).onStart();
        Analytics.initInstance(context);
    }

    @After
    public void tearDown() {
        m_Server.stop();
    }

    private Environments load(String passphrase) {
        StartRoutes.keysPassphrase = "venue passphrase";
        Environments environments = Environments.initInstance(RuntimeEnvironment.getApplication(), "stadium", "production", passphrase);
        environments.load();
        Wait.until(() -> environments.getStatus() > DataActivity.Status.Loading);
        return environments;
    }

    @Test
    public void keysFileDecryptsWithThePassphraseAndHostsComeFromTheEnvironment() {
        Environments environments = load("venue passphrase");
        assertEquals(DataActivity.Status.Succeeded, environments.getStatus());
        Environments.Environment environment = environments.getEnvironment();
        assertEquals("venue-consumer-key", environment.getOAuthConsumerKey());
        assertEquals("venue-braintree-key", environment.getBraintreeKey());
        assertEquals(m_Server.base(), environment.getUserHost());
        assertEquals(m_Server.base().replaceAll("/$", "") + "/stadium/production", Environments.getAppConfigEnvUrl());
    }

    @Test
    public void aWrongPassphraseFailsTheEnvironment() {
        Environments environments = load("another passphrase");
        assertEquals(DataActivity.Status.Failed, environments.getStatus());
        assertNull(Storage.getInstance().getData(Storage.DataType.ENVIRONMENT_KEYS));
    }
}

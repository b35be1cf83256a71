/*
 * Checks that Environments loads its keys and hosts from a local VenueServer. setUp starts the
 * server, initialises the storage, screen, device, settings, request and analytics singletons, and
 * points the config host at the server. load() fixes the server's keys passphrase, starts loading
 * with the passphrase under test and waits until the status has moved past Loading. A matching
 * passphrase yields the keys and hosts, and a different one yields a failed status and no stored
 * keys. Once an environment has loaded, its analytics opens a TLS connection to a local socket.
 */
package com.cynetor.vncore.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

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

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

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
        // The trailing slash is dropped from the config host; the app config URL asserted later
        // appends "/stadium/production" to it, built from the app name and environment given to
        // initInstance.
        Settings.getInstance().setConfigHost(m_Server.base().replaceAll("/$", ""));
        Requests.initInstance(context).onStart();
        Analytics.initInstance(context);
    }

    @After
    public void tearDown() {
        m_Server.stop();
    }

    private Environments load(String passphrase) {
        // The server side is always "venue passphrase"; only the passphrase handed to the app
        // varies between tests.
        StartRoutes.keysPassphrase = "venue passphrase";
        Environments environments = Environments.initInstance(RuntimeEnvironment.getApplication(), "stadium", "production", passphrase);
        environments.load();
        // Status values are ordered, so any status after Loading, success or failure, ends the
        // wait; Wait.until fails after 20 seconds if neither comes.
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
        // The user host keeps the server base exactly as given, trailing slash and all, unlike the
        // config host.
        assertEquals(m_Server.base(), environment.getUserHost());
        assertEquals(m_Server.base().replaceAll("/$", "") + "/stadium/production", Environments.getAppConfigEnvUrl());
    }

    @Test
    public void aWrongPassphraseFailsTheEnvironment() {
        Environments environments = load("another passphrase");
        assertEquals(DataActivity.Status.Failed, environments.getStatus());
        // A failed decryption leaves nothing stored under the environment keys.
        assertNull(Storage.getInstance().getData(Storage.DataType.ENVIRONMENT_KEYS));
    }

    @Test
    public void analyticsRowsGoToTheSplunkHostOverTls() throws Exception {
        Environments environments = load("venue passphrase");
        // Port 0 picks a free loopback port, and the accept and the read each time out after 10
        // seconds, so a connection that never comes fails the test instead of hanging it.
        try (ServerSocket splunk = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            splunk.setSoTimeout(10000);
            // The host and port are overwritten on the environment that has already loaded, before
            // Analytics is activated, so the row goes to this socket.
            environments.getEnvironment().m_SplunkHost = "127.0.0.1";
            environments.getEnvironment().m_SplunkPort = splunk.getLocalPort();
            Context context = RuntimeEnvironment.getApplication();
            User.initInstance(context);
            Connectivity.initInstance(context);
            Navigation.Data.initInstance(context);
            Meridian.initInstance(context);
            // Android keeps a sticky broadcast and returns it to receivers registered later for
            // the same action.
            context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
            Analytics analytics = Analytics.getInstance();
            analytics.activate();
            analytics.send(Analytics.Categories.LIFECYCLE, Analytics.Actions.APP_LAUNCH);
            try (Socket row = splunk.accept()) {
                row.setSoTimeout(10000);
                // A TLS handshake record, not the row's plain text
                assertEquals(0x16, row.getInputStream().read());
            }
            analytics.deactivate();
        }
    }
}

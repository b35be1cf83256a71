/*
 * From the start: the experience web view (after the loyalty link the code asks for first) on the
 * stand-in's experience page, and each call of its JavaScript bridge reaching the module that
 * starts what the call implies.
 */
package com.zenritor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cynetor.venue.Wait;
import com.cynetor.vnprofile.LoyaltyTest;
import com.cynetor.vnprofile.ProfileSteps;
import com.cynetor.vntickets.ui.TicketsScanTest;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.ui.camera.CameraManager;
import com.zenritor.android.activities.BasicWebViewActivity;
import com.zenritor.android.activities.ExperienceWebViewActivity;
import com.zenritor.android.activities.ExpActivityConfig;
import com.zenritor.android.integration.zxing.BarcodeCaptureActivity;
import com.zenritor.android.integration.zxing.integrator.IntentIntegrator;
import com.zenritor.android.views.ExperienceWebView;
import com.zenritor.android.web.ExpAppJSBridge;
import com.zenritor.android.webviewintegrator.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Each test begins on the profile screen that the ProfileSteps rule provides and signs in to
 * loyalty. It then builds the experience activity from the intent the app queued and keeps the web
 * view's shadow and its bridge. The tests call bridge methods directly, as the page's script
 * would, and check the intent, notification or URL that follows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExperienceTest {
    @Rule
    public final ProfileSteps app = new ProfileSteps();
    /**
     * Set afresh by openExperience before every test; page, web and bridge all belong to the same
     * activity instance.
     */
    private ExperienceWebViewActivity page;
    private ShadowWebView web;
    private ExpAppJSBridge bridge;

    /** From the profile: the experience asks for the loyalty sign-in, then the system starts its web view. */
    @Before
    public void openExperience() {
        app.tap("experience");
        LoyaltyTest.signIn(app);
        // The experience activity starts only after the loyalty sign-in, so this polls until a
        // start is queued. getNextStartedActivity then takes it off the queue, so later checks see
        // only starts made after it.
        Wait.until(() -> app.shadow().peekNextStartedActivity() != null);
        Intent start = app.shadow().getNextStartedActivity();
        assertEquals(ExperienceWebViewActivity.class.getName(), start.getComponent().getClassName());
        // Building from the captured intent keeps its extras, which the activity reads for the URL
        // and headers it loads.
        page = Robolectric.buildActivity(ExperienceWebViewActivity.class, start).setup().get();
        // The web view has to be the first child of the content frame; if the layout wraps it in
        // another view, this cast fails.
        ExperienceWebView view = (ExperienceWebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        web = shadowOf(view);
        // The bridge is looked up by the same name under which the activity registered it for the
        // page's script.
        bridge = (ExpAppJSBridge) web.getJavascriptInterface(ExpAppJSBridge.BRIDGE_NAME);
    }

    @Test
    public void pageLoadsForTheLoyaltyMember() throws Exception {
        assertEquals(app.start.server.base() + "experience/", web.getLastLoadedUrl());
        assertEquals("LC-10042", web.getLastAdditionalHttpHeaders().get("X-EXP-EXTERNAL-FAN-ID"));
        // what the web view's engine fetches with those headers
        HttpURLConnection page = (HttpURLConnection) new URL(web.getLastLoadedUrl()).openConnection();
        web.getLastAdditionalHttpHeaders().forEach(page::setRequestProperty);
        try (InputStream in = page.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Welcome, tester@mail.example: 175 yards"));
        }
    }

    @Test
    public void locationCallAnswersTheLastFix() throws Exception {
        // The grant and the enabled GPS provider come before the simulated fix, so that fix is on
        // record when getLocation asks for the last one.
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) page.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.403);
        fix.setLongitude(-121.97);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(fix);
        // getLocation answers synchronously with a JSON string, and the coordinates are compared
        // as strings: 37.403 has to come back as "37.403".
        JSONObject answer = new JSONObject(bridge.getLocation());
        assertEquals("37.403", answer.getString("latitude"));
        assertEquals("-121.97", answer.getString("longitude"));
    }

    @Test
    public void scanCallHandsTheCodesToThePage() throws Exception {
        bridge.scanBarcodes();
        ShadowActivity.IntentForResult scan = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The result comes back to the activity under this request code, so both the target class
        // and the code are checked.
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan.intent).setup().get();
        // Bringing the preview surface up is what makes the scanner open the camera and start
        // decoding frames.
        TicketsScanTest.surfaceUp(scanner.findViewById(R.id.zxinglib_preview_view));
        // the camera looks at a ticket's QR code and a bar code beside it
        MultiFormatWriter codes = new MultiFormatWriter();
        // One frame holds two codes: a QR code of 0042117 and a CODE_128 of 0042118. A list count
        // of 2 shows that both were decoded.
        CameraManager.setFrame(TicketsScanTest.printed(codes.encode("0042117", BarcodeFormat.QR_CODE, 240, 240),
                codes.encode("0042118", BarcodeFormat.CODE_128, 240, 240)));
        ListView list = scanner.findViewById(R.id.zxinglib_barcodes_list);
        Wait.until(() -> list.getCount() == 2);
        // Back finishes the scanner with the collected codes as its result. receiveResult passes
        // them to the page, which calls barcodesScanned with a JSON array in the order they were
        // scanned.
        scanner.onBackPressed();
        assertTrue(scanner.isFinishing());
        shadowOf(page).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("javascript:ExpAppBridge.barcodesScanned([\"0042117\",\"0042118\"]);", web.getLastLoadedUrl());
    }

    @Test
    public void scanCallWithTheCameraBusyCancels() throws Exception {
        bridge.scanBarcodes();
        Intent scan = shadowOf(page).getNextStartedActivityForResult().intent;
        // another app holds the camera (a scanner that an earlier test left open counts too)
        CameraManager other = new CameraManager(page);
        try {
            other.openDriver(null);
        } catch (IOException heldAlready) {
        }
        try {
            BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan).setup().get();
            TicketsScanTest.surfaceUp(scanner.findViewById(R.id.zxinglib_preview_view));
            // With the camera unavailable, the scanner finishes itself as soon as its surface
            // comes up.
            assertTrue(scanner.isFinishing());
        } finally {
            // Closing in finally frees the camera even when an assertion fails, so later tests can
            // open it.
            other.closeDriver();
        }
    }

    @Test
    public void smsCallOpensAMessageWithTheText() {
        bridge.sendSms("Share", "See you at the game");
        // The started intent wraps the message in EXTRA_INTENT; the text goes under "sms_body",
        // and the first argument is not checked.
        Intent sms = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("See you at the game", sms.getStringExtra("sms_body"));
    }

    @Test
    public void emailCallOpensAMailToTheAddress() {
        bridge.sendEmail("friend@mail.example", "Game day", "See you there");
        Intent mail = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The single address arrives as a one-element EXTRA_EMAIL array.
        assertArrayEquals(new String[]{"friend@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Game day", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void notificationCallPostsOneThatOpensItsAction() {
        bridge.sendLocalNotification("Kick-off soon", "stadium://profile");
        NotificationManager manager = (NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE);
        // Taking element 0 relies on this being the first notification posted in the test.
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Kick-off soon", shadowOf(posted).getContentText());
        // The action string becomes the data of the notification's content intent, so a tap opens
        // it.
        assertEquals("stadium://profile", shadowOf(posted.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void webViewCallOpensAnotherWebView() {
        String url = app.start.server.base() + "experience/upgrades";
        bridge.presentWebView(url, "Upgrades");
        Intent open = shadowOf(page).getNextStartedActivity();
        assertEquals(BasicWebViewActivity.class.getName(), open.getComponent().getClassName());
        BasicWebViewActivity other = Robolectric.buildActivity(BasicWebViewActivity.class, open).setup().get();
        // The second argument becomes the new activity's title. The URL is both the loaded page
        // and the URL_TO_LOAD extra.
        assertEquals("Upgrades", other.getTitle().toString());
        assertEquals(url, shadowOf((android.webkit.WebView) ((ViewGroup) other.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());
        assertEquals(url, open.getStringExtra(ExpActivityConfig.URL_TO_LOAD));
    }
}

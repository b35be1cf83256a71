/*
 * From the start: launching a partner app from guest services, setting my seat, adding a payment
 * card through the billing stand-in, and the web page, video and light show panels (the light show
 * driven over the game socket).
 */
package com.cynetor.vncore.ui.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.braintreepayments.api.Braintree;
import com.cynetor.stadium.AppStart;
import com.cynetor.stadium.ShellSteps;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.stadium.Stadium;
import com.cynetor.vnprofile.ui.guestservices.GuestServicesHomeWidgetsPanel;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.PHONE)
public class ShellPanelsTest {
    /**
     * Drives the launched app: menus, taps, waits, and the records the server stored.
     */
    private ShellSteps m_Steps;
    /**
     * Shadow of the test application, read for the activities the app starts.
     */
    private ShadowApplication m_Device;

    @Before
    public void setUp() throws Exception {
        // Launches the app afresh for each test.
        m_Steps = ShellSteps.launch();
        m_Device = shadowOf(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Resets the billing result a test may have set to paid, so later tests start unpaid.
        Braintree.setTestPaymentResult(false);
        m_Steps.stop();
    }

    @Test
    public void aPartnerAppOpensThroughAnAppLinkOrItsStorePage() throws Exception {
        m_Steps.menu("Guest services");
        m_Steps.waitFor(GuestServicesHomeWidgetsPanel.class);

        // Not installed: the store page of the partner.
        m_Steps.tap("Get a ride home");
        // Peek leaves the start queued and getNextStartedActivity then consumes it, so the wait
        // after the second tap sees only the new start.
        ShellSteps.until(() -> m_Device.peekNextStartedActivity() != null);
        assertEquals("market://details?id=com.harbor.rides", m_Device.getNextStartedActivity().getDataString());

        // Installed: the partner is opened with the app-link token the server issued for this user.
        ComponentName partner = new ComponentName("com.harbor.rides", "com.harbor.rides.LinkActivity");
        // The filter's action, default category, scheme and applink authority let the package
        // manager resolve the partner's link to the activity registered below.
        IntentFilter link = new IntentFilter("com.harbor.rides.AppLink.SDK");
        link.addCategory(Intent.CATEGORY_DEFAULT);
        link.addDataScheme("VNAppLinkrides");
        link.addDataAuthority("applink", null);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(partner);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(partner, link);
        m_Steps.tap("Get a ride home");
        ShellSteps.until(() -> m_Device.peekNextStartedActivity() != null);
        Intent opened = m_Device.getNextStartedActivity();
        assertEquals("com.harbor.rides", opened.getPackage());
        // The token extra is the key of the grant the server stored under shell_app_links.
        assertEquals("VN", opened.getStringExtra("VNOriginationKey"));
        JsonObject grant = m_Steps.stored("shell_app_links", opened.getStringExtra("token"));
        assertEquals("com.harbor.rides", grant.get("bundle_id").getAsString());
        // The grant ties the partner's bundle id to the signed-in user's auth token.
        assertEquals(User.getInstance().getUserAuthProvider().getToken(), grant.get("user").getAsString());
    }

    @Test
    public void mySeatIsPickedFromTheSeatMapAndReported() throws Exception {
        m_Steps.menu("My seat");
        m_Steps.waitFor(SeatPanel.class);
        m_Steps.waitShows("SECTION", "Save My Location");
        // Typing a section asks for its rows and seats, and the pickers appear only once they
        // arrive.
        type(m_Steps.top(), "Section or suite", "130");
        // The section's rows and seats arrive: the pickers show.
        m_Steps.waitShows("ROW", "SEAT");
        m_Steps.click("Save My Location");

        // The report is stored under the user's UUID once the save reaches the server.
        ShellSteps.until(() -> m_Steps.stored("shell_seat_reports", User.getInstance().getUserUUID()) != null);
        JsonObject reported = m_Steps.stored("shell_seat_reports", User.getInstance().getUserUUID());
        // The report names the section's first seat, row A seat 1, for the current event, and the
        // local seat is updated to match.
        assertEquals("seat-130-A-1", reported.get("seat_uuid").getAsString());
        assertEquals("profile", reported.get("seat_type").getAsString());
        assertEquals("event-1", reported.get("event_uuid").getAsString());
        assertEquals("130", Stadium.getInstance().getSeat().getSection());
        assertEquals("A", Stadium.getInstance().getSeat().getRow());
        assertTrue(Stadium.getInstance().getSeat().hasMeridianLocation());
    }

    @Test
    public void aSectionTypedOverAnotherIsSavedWithItsOwnRows() throws Exception {
        m_Steps.menu("My seat");
        SeatPanel panel = m_Steps.waitFor(SeatPanel.class);
        m_Steps.waitShows("SECTION", "Save My Location");
        type(panel, "Section or suite", "112");
        m_Steps.waitShows("ROW", "SEAT");
        // Another section, and a tap on save while its rows are on the way (the server holds them): nothing is saved.
        synchronized (m_Steps.start.server) {
            type(panel, "Section or suite", "130");
            m_Steps.tap(panel.m_SaveButtonView);
        }
        // Save is tapped again only once it accepts taps, after the block has let go of the
        // server.
        ShellSteps.until(panel.m_SaveButtonView::isClickable);
        m_Steps.tap(panel.m_SaveButtonView);

        ShellSteps.until(() -> m_Steps.stored("shell_seat_reports", User.getInstance().getUserUUID()) != null);
        // The saved seat is one of 130's, not one from 112's rows.
        assertEquals("seat-130-A-1", m_Steps.stored("shell_seat_reports", User.getInstance().getUserUUID()).get("seat_uuid").getAsString());
        assertEquals("130", Stadium.getInstance().getSeat().getSection());
    }

    @Test
    public void aCardIsRefusedWhileUnpaidAndStoredOncePaid() throws Exception {
        CreditCardPanel panel = openAFilledCardForm();

        // The billing stand-in answers unpaid: the app says so and stores nothing.
        panel.m_ButtonDone.performClick();
        // Unpaid by default, the billing answer brings an alert with this message, and the
        // positive button closes it.
        assertEquals("We were unable to validate your credit card, please check your account information.", shadowOf(m_Steps.dialog()).getMessage().toString());
        m_Steps.answer(AlertDialog.BUTTON_POSITIVE);
        // Nothing is stored on the server under the auth token, and the user has no card.
        assertNull(m_Steps.stored("payment_methods", User.getInstance().getUserAuthProvider().getToken()));
        assertNull(User.getInstance().getCreditCard());

        // Set to paid, the same filled form is submitted again and the card is stored.
        Braintree.setTestPaymentResult(true);
        panel.m_ButtonDone.performClick();
        ShellSteps.until(() -> User.getInstance().getCreditCard() != null);
        assertEquals("Visa", User.getInstance().getCreditCard().getCardType());
        assertEquals("1111", User.getInstance().getCreditCard().getLastFour());
        JsonObject stored = m_Steps.stored("payment_methods", User.getInstance().getUserAuthProvider().getToken());
        // The server record keeps the card's last four digits and the postal code typed into the
        // form.
        assertEquals("1111", stored.get("last_4").getAsString());
        assertEquals("95054", stored.get("postal_code").getAsString());
    }

    @Test
    public void aCardIsNotProtectedWithAnEmptyPin() throws Exception {
        Braintree.setTestPaymentResult(true);
        CreditCardPanel panel = openAFilledCardForm();
        // Ticks the first check box found in the form before Done.
        all(panel, CheckBox.class).get(0).setChecked(true);
        panel.m_ButtonDone.performClick();

        // The PIN form follows the stored card; Protect with no PIN typed stores none.
        ShellSteps.until(() -> panel.m_ButtonProtect != null);
        panel.m_ButtonProtect.performClick();
        // The mismatch message answers the empty PIN, and Settings keeps no PIN.
        assertEquals("The PIN code does not match. Please try again.", shadowOf(m_Steps.dialog()).getMessage().toString());
        assertNull(Settings.getInstance().getUserCCPin());
    }

    @Test
    public void theWebPageVideoAndLightShowPanelsShowTheirContent() throws Exception {
        m_Steps.menu("Stadium guide");
        WebPanel web = m_Steps.waitFor(WebPanel.class);
        m_Steps.waitShows("Stadium guide");
        // The web panel loads guide.html from the content path on the app's server.
        assertEquals(m_Steps.start.server.base() + "content/guide.html", shadowOf(all(web, WebView.class).get(0)).getLastLoadedUrl());
        m_Steps.main().onBackPressed();
        // Waits for the home panel to be back on top and the panel stack to stop animating before
        // the next navigation.
        ShellSteps.until(() -> m_Steps.top() == m_Steps.main().m_HomePanel && !m_Steps.main().getContentPanelStack().animating());

        m_Steps.scrollTo("Watch the game live");
        m_Steps.tap("Watch the game live");
        m_Steps.waitFor(VideoContentPanel.class);
        // Waits until the server log shows a HEAD request for the live stream.
        ShellSteps.until(() -> m_Steps.start.server.log().contains("HEAD /video/live.m3u8"));
        // Five more until calls whose condition already holds let time pass after the request,
        // before the absence of the unreachable-server message is checked.
        for (int i = 0; i < 5; i++) ShellSteps.until(() -> true);
        assertFalse(m_Steps.start.texts().contains("We are unable to reach the video server to play the video."));
        m_Steps.tap("Done");
        ShellSteps.until(() -> m_Steps.top() == m_Steps.main().m_HomePanel && !m_Steps.main().getContentPanelStack().animating());

        m_Steps.menu("Light show");
        LightShowPanel show = m_Steps.waitFor(LightShowPanel.class);
        m_Steps.waitShows("The light show\nwill begin shortly");
        m_Steps.send("POST", "lightshow/cues", "{\"action\": \"color\", \"params\": {\"color\": \"#FF0000\"}}");
        // The color cue paints the header bar: #FF0000 becomes the opaque int 0xFFFF0000.
        ShellSteps.until(() -> show.getHeaderBar().getBackground() instanceof android.graphics.drawable.ColorDrawable
                && ((android.graphics.drawable.ColorDrawable) show.getHeaderBar().getBackground()).getColor() == 0xFFFF0000);
        // The end cue takes the light show panel off the top.
        m_Steps.send("POST", "lightshow/cues", "{\"action\": \"end\"}");
        ShellSteps.until(() -> !(m_Steps.top() instanceof LightShowPanel));
    }

    /** Types the text into the field with the hint, as the keyboard would. */
    private static void type(View root, String hint, String text) {
        // Matches the hint with contentEquals because getHint returns a CharSequence. It waits
        // until the field is shown, focuses it, then sets the text, and fails when no field has
        // the hint.
        for (EditText field : all(root, EditText.class))
            if (field.getHint() != null && hint.contentEquals(field.getHint())) {
                ShellSteps.until(field::isShown);
                field.requestFocus();
                field.setText(text);
                return;
            }
        throw new AssertionError("no field " + hint);
    }

    /**
     * Collects the view and its descendants of the type depth first, parent before children, so
     * indexes such as get(0) follow the layout order.
     */
    private static <T> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    /**
     * Opens the payment card panel and fills name, number, CVV and zip; the first two spinners
     * found are set to positions 3 and 2.
     */
    private CreditCardPanel openAFilledCardForm() {
        m_Steps.menu("Payment card");
        CreditCardPanel panel = m_Steps.waitFor(CreditCardPanel.class);
        type(panel, "Name on Card", "Dana Fan");
        type(panel, "Card Number", "4111111111111111");
        type(panel, "CVV", "123");
        type(panel, "Billing Zip Code", "95054");
        List<Spinner> expires = all(panel, Spinner.class);
        expires.get(0).setSelection(3);
        expires.get(1).setSelection(2);
        return panel;
    }
}

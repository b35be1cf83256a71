/*
 * From the start: the guest services contacts (call, text, email) and reporting a problem through
 * the feedback service.
 */
package com.cynetor.vnprofile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cynetor.venue.Wait;
import com.cynetor.vnprofile.ui.guestservices.GuestServicesHomeWidgetsPanel;
import com.cynetor.vnprofile.ui.guestservices.ReportFeedbackPanel;
import com.cynetor.vnprofile.ui.profile.ProfileHomeWidgetsPanel;
import com.google.gson.JsonArray;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test gets a new ProfileSteps rule, since JUnit builds the class once per test, and taps
 * views by name. It then checks either the intents Robolectric's shadow recorded or the user
 * record the test server holds. The contact test reads started activities in tap order, so each
 * tap needs its own read before the next tap queues another intent. The two feedback tests go back
 * to the profile home after Send, then poll the server's feedback array until it holds exactly one
 * entry.
 */
@RunWith(RobolectricTestRunner.class)
public class GuestServicesTest {
    @Rule
    public final ProfileSteps app = new ProfileSteps();

    @Test
    public void contactsStartCallTextAndEmail() {
        app.tap("guest_services");
        app.waitFor(GuestServicesHomeWidgetsPanel.class);
        app.waitShows("Call guest services");

        app.tap("dial_phone");
        // getNextStartedActivity takes the oldest intent not yet read, so the call intent has to
        // be taken here, before the text tap adds its own.
        Intent call = app.shadow().getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550100199", call.getDataString());

        app.tap("send_text");
        Intent text = app.shadow().getNextStartedActivity();
        assertEquals("smsto:55501", text.getDataString());
        assertEquals("Section 118: ", text.getStringExtra("sms_body"));

        app.tap("send_email");
        // The started intent carries the send intent in its EXTRA_INTENT extra, so the action and
        // recipients are read from the inner intent.
        Intent email = app.shadow().getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"lostandfound@harborfield.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(app.shows("Get a ride home")); // a partner app, opened through an app link
    }

    @Test
    public void reportedProblemReachesTheFeedbackService() {
        app.tap("report_problem");
        ReportFeedbackPanel panel = app.waitFor(ReportFeedbackPanel.class);
        app.type(panel, 0, "The screen in section 118 is dark");
        app.tapText("Send");
        app.waitFor(ProfileHomeWidgetsPanel.class);
        // serverUser can be null until the server has a user record, so the null check lets the
        // poll keep going instead of failing on getAsJsonArray.
        Wait.until(() -> app.serverUser() != null && app.serverUser().getAsJsonArray("feedback").size() == 1);
        JsonArray feedback = app.serverUser().getAsJsonArray("feedback");
        assertEquals("The screen in section 118 is dark", feedback.get(0).getAsJsonObject().get("message").getAsString());
    }

    @Test
    public void aPasteOverTheLimitIsNotSent() {
        app.tap("report_problem");
        ReportFeedbackPanel panel = app.waitFor(ReportFeedbackPanel.class);
        app.type(panel, 0, "The screen in section 118 is dark");
        // a paste of 260 characters is refused: the box goes back to what was typed
        app.type(panel, 0, "The screen in section 118 is dark. ".repeat(8).substring(0, 260));
        // The paste is 8 × 35 = 280 characters cut to 260, so whatever Send submits shows what the
        // box kept after the refused paste.
        app.tapText("Send");
        app.waitFor(ProfileHomeWidgetsPanel.class);
        Wait.until(() -> app.serverUser() != null && app.serverUser().getAsJsonArray("feedback").size() == 1);
        // A single entry holding the typed text means the over-long paste neither replaced the
        // message nor caused a second send.
        assertEquals("The screen in section 118 is dark", app.serverUser().getAsJsonArray("feedback").get(0).getAsJsonObject().get("message").getAsString());
    }
}

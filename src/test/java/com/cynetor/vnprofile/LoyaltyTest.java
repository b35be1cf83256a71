/*
 * From the start: link the loyalty account (refresh, points, unlink) from the accounts panel, and
 * the loyalty home with rank, yards and points.
 */
package com.cynetor.vnprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.cynetor.venue.Wait;
import com.cynetor.vncore.data.User;
import com.cynetor.vnprofile.data.Loyalty;
import com.cynetor.vnprofile.ui.loyalty.LoyaltyHomePanel;
import com.cynetor.vnprofile.ui.loyalty.LoyaltyLinkSF49Panel;
import com.cynetor.vnprofile.ui.profile.ProfileAccountsWidgetsPanel;
import com.cynetor.vnprofile.ui.profile.ProfileHomeWidgetsPanel;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Both tests link the account through signIn and then check the result in three places. Those are
 * the User and Loyalty singletons, the test server's profile_loyalty data and the texts on screen.
 * The first test also unlinks by confirming the alert dialog and checks that the loyalty home
 * falls back to its sign-in prompt. The second reads rank, yard totals and activity across two
 * scroll positions. Loyalty's points arrive after the sign-in, so each test polls for them before
 * asserting on them.
 */
@RunWith(RobolectricTestRunner.class)
public class LoyaltyTest {
    @Rule
    public final ProfileSteps app = new ProfileSteps();

    /** The seed's member tester@mail.example: 50 + 25 + 100 yards earned, 40 spent, second of three members. */
    public static void signIn(ProfileSteps app) {
        // Waiting for the link panel here means a caller only has to tap the entry that opens it
        // before calling.
        LoyaltyLinkSF49Panel link = app.waitFor(LoyaltyLinkSF49Panel.class);
        app.type(link, 0, "tester@mail.example");
        app.type(link, 1, "TEST_PASSWORD");
        app.tapText("Sign In");
    }

    private JsonObject serverAccount() {
        // The account is read fresh from the server's data on each call, so a poll on it sees
        // changes the app makes later.
        return app.start.server.data("profile_loyalty").getAsJsonObject().getAsJsonArray("accounts").get(0).getAsJsonObject();
    }

    @Test
    public void linkRefreshAndUnlinkFromAccounts() {
        app.tap("profile_accounts");
        app.waitFor(ProfileAccountsWidgetsPanel.class);
        app.tap("profile_account_loyalty");
        signIn(app);

        app.waitFor(ProfileAccountsWidgetsPanel.class);
        app.waitShows("tester@mail.example");
        assertTrue(app.shows("Sign Out"));
        // Linking stores the signed-in user's uuid on the first server account; unlinking removes
        // that key, which the wait further down polls for.
        assertEquals(User.getInstance().getUserUUID(), serverAccount().get("user_uuid").getAsString());
        Wait.until(() -> Loyalty.getInstance().getPoints() != null);
        assertEquals(3, Loyalty.getInstance().getPoints().size());
        // 175 is the seed's 50 + 25 + 100 yards earned; the 40 spent do not lower the total.
        assertEquals(175, Loyalty.getInstance().getLoyaltyData().getTotalYards());

        app.tap("profile_account_loyalty");
        // Tapping a linked row asks for confirmation first; the dialog's positive button is what
        // starts the unlink.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> !serverAccount().has("user_uuid"));
        app.waitShows("Sign In");
        assertFalse(Loyalty.getInstance().isLoggedIn());

        // the loyalty home no longer shows the member
        app.start.activity.onBackPressed();
        app.waitFor(ProfileHomeWidgetsPanel.class);
        app.tap("loyalty");
        app.waitFor(LoyaltyHomePanel.class);
        app.waitShows("Sign in with your Loyalty Club account");
        // "# 2" is the member's rank, second of three, and must be gone once the account is
        // unlinked.
        assertFalse(app.shows("# 2"));
    }

    @Test
    public void loyaltyHomeShowsRankYardsAndPoints() {
        app.tap("loyalty");
        app.waitFor(LoyaltyHomePanel.class);
        app.waitShows("Sign in with your Loyalty Club account");
        app.tapText("Sign In");
        signIn(app);

        app.waitFor(LoyaltyHomePanel.class);
        app.waitShows("# 2");
        Wait.until(() -> Loyalty.getInstance().getPoints() != null);
        // The texts are copied into a new list before scrolling, so rows seen at the top and rows
        // reached after scrollDown are checked together.
        List<String> seen = new ArrayList<>(app.start.texts());
        app.scrollDown();
        seen.addAll(app.start.texts());
        // Redeemable yards are 175 earned minus 40 spent, which gives 135.
        assertTrue(seen.toString(), seen.containsAll(Arrays.asList("Total Yards", "175", "Redeemable Yards", "135", "Ordered food in the app")));
        // newest activity first, the day only
        assertTrue(seen.indexOf("2016-01-24") < seen.indexOf("2016-01-17"));
    }
}

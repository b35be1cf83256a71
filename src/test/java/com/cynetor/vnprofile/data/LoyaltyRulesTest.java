/*
 * Rules the loyalty jobs rest on: refused credentials, an account unlinked elsewhere, the loyalty
 * data and points read from JSON, and the link kept across a restart.
 */
package com.cynetor.vnprofile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cynetor.venue.Wait;
import com.cynetor.vncore.data.User;
import com.cynetor.vnprofile.LoyaltyTest;
import com.cynetor.vnprofile.ProfileSteps;
import com.cynetor.vnprofile.ui.loyalty.LoyaltyLinkSF49Panel;
import com.cynetor.vnprofile.ui.profile.ProfileAccountsWidgetsPanel;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoyaltyRulesTest {
    @Rule
    public final ProfileSteps app = new ProfileSteps();

    @Before
    public void openLoyaltySignIn() {
        app.tap("profile_accounts");
        app.waitFor(ProfileAccountsWidgetsPanel.class);
        // No wait follows this tap: tests that type into the link panel wait for it themselves,
        // and LoyaltyTest.signIn is handed the app in this state.
        app.tap("profile_account_loyalty");
    }

    /**
     * The first of the server's loyalty accounts; as these tests read it, its user_uuid property
     * is present only while a sign-in has linked it to the app user.
     */
    private JsonObject serverAccount() {
        return app.start.server.data("profile_loyalty").getAsJsonObject().getAsJsonArray("accounts").get(0).getAsJsonObject();
    }

    @Test
    public void wrongPasswordIsRefused() {
        // A refused password must show the credentials message, leave Loyalty logged out and add
        // no user_uuid to the server account.
        LoyaltyLinkSF49Panel link = app.waitFor(LoyaltyLinkSF49Panel.class);
        app.type(link, 0, "tester@mail.example");
        app.type(link, 1, "touchdown");
        app.tapText("Sign In");
        app.waitShows("Please check your login credentials");
        assertFalse(Loyalty.getInstance().isLoggedIn());
        assertFalse(serverAccount().has("user_uuid"));
    }

    @Test
    public void accountUnlinkedElsewhereSignsOut() {
        LoyaltyTest.signIn(app);
        // Points are loaded after the sign-in, so waiting for them makes sure the linked state is
        // complete before the link is removed on the server.
        Wait.until(() -> Loyalty.getInstance().getPoints() != null);
        serverAccount().remove("user_uuid");
        // a refresh is dropped while one is in flight, so it is asked again until one goes out
        Wait.until(() -> {
            Loyalty.getInstance().refresh();
            return !Loyalty.getInstance().isLoggedIn();
        });
        // Signing out clears both the loyalty data and the points, and the screen falls back to
        // the Sign In button.
        assertNull(Loyalty.getInstance().getLoyaltyData());
        assertNull(Loyalty.getInstance().getPoints());
        app.waitShows("Sign In");
    }

    @Test
    public void linkIsKeptAcrossARestart() {
        LoyaltyTest.signIn(app);
        Wait.until(() -> Loyalty.getInstance().getPoints() != null);
        // initInstance builds a fresh Loyalty as a restart would, and initFromStorage reads what
        // the signed-in instance saved; the email, the loyalty id and all three point items must
        // come back.
        Loyalty restarted = Loyalty.initInstance(app.activity());
        restarted.initFromStorage();
        assertTrue(restarted.isStorageSucceeded());
        assertEquals("tester@mail.example", restarted.getLoyaltyUserEmail());
        assertEquals("LC-10042", restarted.getLoyaltyData().getLoyaltyId());
        assertEquals(3, restarted.getPoints().size());
    }

    @Test
    public void loyaltyDataAndPointsReadFromJson() throws Exception {
        // Missing keys read as defaults rather than failing: an empty object gives rank 0 and a
        // null id.
        User.LoyaltyData empty = User.LoyaltyData.fromJSON(new JSONObject("{}"));
        assertEquals(0, empty.getRank());
        assertNull(empty.getLoyaltyId());
        User.LoyaltyData data = User.LoyaltyData.fromJSON(new JSONObject("{\"loyalty_id\":\"LC-7\",\"current_rank\":3,\"total_yards\":90,\"redeemable_yards\":40}"));
        // A toJSON then fromJSON round trip keeps all four fields, so "LC-7", rank 3, 90 total and
        // 40 redeemable yards all come back.
        User.LoyaltyData copy = User.LoyaltyData.fromJSON(data.toJSON());
        assertEquals("LC-7", copy.getLoyaltyId());
        assertEquals(3, copy.getRank());
        assertEquals(90, copy.getTotalYards());
        assertEquals(40, copy.getRedeemableYards());
        // A points item without an awarded count reads it as the string "0", and a null array
        // reads as a null list rather than an empty one.
        Loyalty.PointsItem.List points = Loyalty.PointsItem.List.fromJSON(new JSONArray("[{\"PointActivityName\":\"Bonus\"}]"));
        assertEquals("0", points.get(0).getPointsAwarded());
        assertNull(Loyalty.PointsItem.List.fromJSON(null));
    }
}

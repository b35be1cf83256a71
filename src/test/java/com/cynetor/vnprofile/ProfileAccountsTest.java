/*
 * From the start: the accounts panel, linking Facebook, Twitter, Instagram and Flickr through their
 * sign-in stand-ins, and the tagboard opt-in of a linked account.
 */
package com.cynetor.vnprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cynetor.venue.Wait;
import com.cynetor.vnprofile.data.TwitterSocialNetwork;
import com.cynetor.vnprofile.ui.profile.ProfileAccountsWidgetsPanel;
import com.cynetor.vnprofile.ui.profile.ProfileLinkSocialNetworkAccountWidgetsPanel;
import com.cynetor.vnprofile.ui.profile.ProfileSocialNetworkSettingsWidgetsPanel;
import com.facebook.login.LoginManager;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test starts on the accounts panel, opened by openAccounts, and taps a network's row. link
 * finishes the link panel, and linked polls the server user's accounts object until that network
 * appears. Facebook and Twitter finish their sign-in inside the app. Instagram and Flickr start a
 * browser intent whose redirect the helper follows, and the test hands the resulting stadium link
 * back to the app. The share choice made in link sets the tagboard_enabled flag stored on the
 * server, which the last test turns on afterwards through the account's settings panel.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileAccountsTest {
    @Rule
    public final ProfileSteps app = new ProfileSteps();

    @Before
    public void openAccounts() {
        LoginManager.getInstance().logOut(); // the Facebook stand-in's session outlives a test
        app.tap("profile_accounts");
        app.waitFor(ProfileAccountsWidgetsPanel.class);
    }

    private JsonObject linked(String network) {
        // The wait needs both the user record and the network's key, so the returned account can
        // be read without null checks.
        Wait.until(() -> app.serverUser() != null && app.serverUser().getAsJsonObject("accounts").has(network));
        return app.serverUser().getAsJsonObject("accounts").getAsJsonObject(network);
    }

    /** On the link panel the sign-in opened: the first entry links and shares, the second only links. */
    private void link(String title, boolean share) {
        app.waitFor(ProfileLinkSocialNetworkAccountWidgetsPanel.class);
        app.waitShows(title);
        // The entry chosen here decides tagboard_enabled on the server: sharing stores true,
        // linking only stores false.
        app.tap("profile_link_social_account", share ? 0 : 1);
        app.waitFor(ProfileAccountsWidgetsPanel.class);
    }

    @Test
    public void accountsListSignedOutAccounts() {
        app.waitShows("Facebook");
        assertTrue(app.shows("Flickr"));
        // tickets, loyalty and the four networks
        assertEquals(6, app.start.texts().stream().filter("Sign In"::equals).count());
    }

    @Test
    public void facebookSignInLinksTheAccount() {
        app.tap("profile_account_facebook");
        link("Link your facebook account", true);
        JsonObject account = linked("facebook");
        assertEquals("stand-in-user", account.get("user_id").getAsString());
        // True because link was called with share set, which taps the first entry.
        assertTrue(account.get("tagboard_enabled").getAsBoolean());
        app.waitShows("Stand-in User");
        Wait.until(() -> app.start.texts().contains("Connected"));
    }

    @Test
    public void twitterSignInLinksTheAccount() {
        app.tap("profile_account_twitter");
        link("Link your twitter account", false);
        JsonObject account = linked("twitter");
        assertEquals("stand_in_user", account.get("username").getAsString());
        assertFalse(account.get("token_secret").getAsString().isEmpty());
        // False because link was called without share, which taps the second entry.
        assertFalse(account.get("tagboard_enabled").getAsBoolean());
        app.waitShows("Not Connected");
    }

    @Test
    public void instagramSignInRedirectsWithTokenAndLinks() throws Exception {
        app.tap("profile_account_instagram");
        Intent browser = app.shadow().getNextStartedActivity();
        String redirect = app.follow(browser);
        // The redirect carries the token after the first '='; for a redirect ending
        // "access_token=abc" the check below expects the stored token to be "abc".
        assertTrue(redirect, redirect.startsWith("stadium://instagram#access_token="));
        // Opening the redirect hands it back to the app, which then shows the link panel that link
        // waits for.
        app.open(redirect);
        link("Link your instagram account", true);
        JsonObject account = linked("instagram");
        assertEquals("1574083", account.get("user_id").getAsString());
        assertEquals(redirect.substring(redirect.indexOf('=') + 1), account.get("access_token").getAsString());
        app.waitShows("standin.fan");
    }

    @Test
    public void flickrSignInRunsOAuthAndLinks() throws Exception {
        app.tap("profile_account_flickr");
        // Unlike Instagram's, the Flickr browser intent is not there right after the tap, so the
        // test polls until one has been started before taking it.
        Wait.until(() -> app.shadow().peekNextStartedActivity() != null);
        String redirect = app.follow(app.shadow().getNextStartedActivity());
        assertTrue(redirect, redirect.startsWith("stadium://www.flickr.com?oauth_token="));
        app.open(redirect);
        link("Link your flickr account", false);
        JsonObject account = linked("flickr");
        assertTrue(account.get("user_id").getAsString().startsWith("12037949"));
        assertFalse(account.get("token_secret").getAsString().isEmpty());
        app.waitShows("standin fan");
    }

    @Test
    public void tagboardOptInRelinksTheAccount() {
        app.tap("profile_account_twitter");
        link("Link your twitter account", false);
        assertFalse(linked("twitter").get("tagboard_enabled").getAsBoolean());
        // the row opens the account's settings once the app has the link
        Wait.until(() -> TwitterSocialNetwork.getInstance().isLinked());
        // With the account linked, the same row now opens the settings panel instead of a sign-in.
        app.tap("profile_account_twitter");
        app.waitFor(ProfileSocialNetworkSettingsWidgetsPanel.class);
        app.tap("profile_social_account_tagboard_enable");
        // After the tagboard switch is on, the link button sends the account again, this time with
        // the flag set.
        app.tap("profile_link_social_account");
        app.waitFor(ProfileAccountsWidgetsPanel.class);
        assertTrue(linked("twitter").get("tagboard_enabled").getAsBoolean());
        Wait.until(() -> app.start.texts().contains("Connected"));
    }
}

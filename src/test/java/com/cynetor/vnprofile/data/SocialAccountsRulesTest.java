/*
 * Rules the social account jobs rest on: a saved link restored (or not) on activation, unlinking,
 * the Facebook link's token expiry, and the Flickr and Instagram sign-ins refusing what the
 * service refuses.
 */
package com.cynetor.vnprofile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cynetor.venue.Wait;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vnprofile.ProfileSteps;
import com.facebook.login.LoginManager;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Every test starts on the profile home from ProfileSteps, with the Instagram and Flickr hosts set
 * to the test server, whose request log is what requested searches.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialAccountsRulesTest {
    @Rule
    public final ProfileSteps app = new ProfileSteps();

    /**
     * Any logged line that contains the text counts, so a path prefix also matches longer paths
     * and query strings.
     */
    private boolean requested(String path) {
        return app.start.server.log().stream().anyMatch(line -> line.contains(path));
    }

    @Test
    public void savedLinkIsRestoredOnlyWhenReadableAndUnlinkClearsIt() {
        // Three saved links: twitter's has tagboard_enabled "true", instagram's only a user id,
        // and flickr's is not valid JSON; activate restores the first two and leaves flickr
        // unlinked.
        Settings.getInstance().setLinkedAccountData("twitter", "{\"user_id\":\"1\",\"tagboard_enabled\":\"true\"}");
        Settings.getInstance().setLinkedAccountData("instagram", "{\"user_id\":\"2\"}");
        Settings.getInstance().setLinkedAccountData("flickr", "{user_id: 3");
        TwitterSocialNetwork twitter = TwitterSocialNetwork.initInstance(app.activity());
        InstagramSocialNetwork instagram = InstagramSocialNetwork.initInstance(app.activity());
        FlickrSocialNetwork flickr = FlickrSocialNetwork.initInstance(app.activity());
        twitter.activate();
        instagram.activate();
        flickr.activate();
        assertTrue(twitter.isLinked() && twitter.isTagBoardEnabled());
        // With no tagboard_enabled key in its saved data, instagram is linked with the tag board
        // off.
        assertTrue(instagram.isLinked() && !instagram.isTagBoardEnabled());
        assertFalse(flickr.isLinked());

        // Unlinking is over when isLinked turns false; by then the server must have logged a
        // DELETE on its users path and the saved twitter data must be gone.
        twitter.unlink();
        Wait.until(() -> !twitter.isLinked());
        assertTrue(requested("DELETE /api/v2/users/"));
        assertNull(Settings.getInstance().getLinkedAccountData("twitter"));
    }

    @Test
    public void facebookLinkCarriesTheTokenAndItsExpiry() throws Exception {
        // Logging out first gives a known start: with no session, getSocialNetworkData(true)
        // returns null.
        LoginManager.getInstance().logOut();
        FacebookSocialNetwork facebook = FacebookSocialNetwork.getInstance();
        assertNull(facebook.getSocialNetworkData(true));
        facebook.login();
        Wait.until(facebook::isLoggedIn);
        // After login the data holds the user id, tagboard_enabled as the string "false", and
        // expires_at in the form yyyy-MM-dd HH:mm:ss; on failure the assertion message is the
        // value itself.
        JSONObject data = new JSONObject(facebook.getSocialNetworkData(false));
        assertEquals("stand-in-user", data.getString("user_id"));
        assertEquals("false", data.getString("tagboard_enabled"));
        assertTrue(data.getString("expires_at"), data.getString("expires_at").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void flickrRefusalsStoreNothingAndLoginCanStartAgain() throws Exception {
        FlickrSocialNetwork flickr = FlickrSocialNetwork.getInstance();
        // Changing consumer_secret in this record makes the server refuse the app's signature, and
        // putting the kept value back makes it accept again.
        JsonObject service = app.start.server.data("profile_signin").getAsJsonObject().getAsJsonObject("flickr");
        String secret = service.get("consumer_secret").getAsString();

        // the service refuses the request token's signature: no browser, and login is not stuck
        service.addProperty("consumer_secret", "revoked");
        // Once the request token call is logged and the looper has settled, no activity may have
        // been started, so a refusal opens no browser.
        flickr.login();
        Wait.until(() -> requested("POST /services/oauth/request_token"));
        app.settle();
        assertNull(app.shadow().peekNextStartedActivity());

        // tapping again, as a user would, once the refusal has come back
        service.addProperty("consumer_secret", secret);
        // login is asked again on each try until a browser intent is started, since a call made
        // while the refused one is still finishing may start nothing.
        Wait.until(() -> {
            flickr.login();
            return app.shadow().peekNextStartedActivity() != null;
        });
        // follow loads the sign-in page without following redirects and returns the 302 Location,
        // the app's callback uri carrying an oauth_verifier.
        String redirect = app.follow(app.shadow().getNextStartedActivity());

        // a verifier the service did not issue gets no access token
        app.open(redirect.replaceAll("oauth_verifier=[^&]+", "oauth_verifier=forged"));
        Wait.until(() -> requested("POST /services/oauth/access_token"));
        app.settle();
        assertFalse(flickr.isLoggedIn());
    }

    @Test
    public void instagramTokenTheServiceRefusesStoresNothing() {
        InstagramSocialNetwork instagram = InstagramSocialNetwork.getInstance();
        // An error in the callback leads to no user lookup at all; a token in the fragment is
        // checked with a users/self call, and when the service refuses it instagram stays logged
        // out.
        app.open("stadium://instagram?error=access_denied");
        app.settle();
        assertFalse(requested("/v1/users/self"));
        app.open("stadium://instagram#access_token=forged");
        Wait.until(() -> requested("/v1/users/self/?access_token=forged"));
        app.settle();
        assertFalse(instagram.isLoggedIn());
    }
}

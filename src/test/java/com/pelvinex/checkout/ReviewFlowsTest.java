/*
 * Review and continue, and 3-D Secure with the linked pages, run from the example: the payment
 * button, sign in, then the review screen, against the checkout service stand-in. The stand-in's
 * issuer page is answered here the way the web view's browser would.
 */
package com.pelvinex.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.webkit.WebView;

import com.cynetor.venue.CheckoutRoutes;
import com.pelvinex.checkout.example.CheckoutRun;
import com.pelvinex.checkout.fragment.ReviewAndContinueFragment;
import com.pelvinex.checkout.fragment.VisaWebViewFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every test starts signed in on the review screen, and the PostingWebView shadow is installed for
 * each WebView, so a page the checkout posts is kept for the test to read instead of being sent
 * anywhere.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReviewFlowsTest.PostingWebView.class)
public class ReviewFlowsTest {
    /**
     * Built fresh before each test and stopped after it, so no screen, server state or result
     * carries over from one test to the next.
     */
    private CheckoutRun run;

    @Before
    public void signIn() throws Exception {
        run = new CheckoutRun().start().pay().signIn(CheckoutRun.FAN, CheckoutRun.PASSWORD);
        run.waitFor(ReviewAndContinueFragment.class);
    }

    @After
    public void stop() {
        // CheckoutRoutes.paid is static and outlives the run, so a test that sets it to true would
        // change the next test's outcome unless it is reset here, before the run stops.
        CheckoutRoutes.paid = false;
        run.stop();
    }

    private boolean alertShown() {
        // Both checks are needed: there is no latest dialog before any alert was made, and a
        // dismissed one can still be the latest while no longer showing.
        return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
    }

    @Test
    public void reviewAndContinue() {
        assertTrue(run.texts().containsAll(java.util.Arrays.asList("Everyday Card ending in 1111", "1 Stadium Way", "Continue")));
        // Card carousel page 1 is picked here, while the review screen first showed the card
        // ending in 1111.
        WalletFlowsTest.swipe(run, R.id.com_pelvinex_checkout_vp_card_carousel_container, 1);
        // The first press happens while paid is still false, and it must raise an alert, which is
        // then accepted.
        run.click(R.id.com_pelvinex_checkout_bt_rc_pay_continue).until(this::alertShown);
        run.answerAlert(DialogInterface.BUTTON_POSITIVE);
        // The flag is set only between the two presses, so the first press runs with it false and
        // the second with it true; only the second press's result is checked.
        CheckoutRoutes.paid = true;
        run.click(R.id.com_pelvinex_checkout_bt_rc_pay_continue);
        String result = run.result();
        assertTrue(result.startsWith("paid: "));
    }

    @Test
    public void threeDSecureThenTheLinkedPages() throws IOException {
        run.click(R.id.com_pelvinex_checkout_tv_terms_link).until(() -> run.screen() instanceof VisaWebViewFragment);
        WebView web = (WebView) run.view(R.id.com_pelvinex_checkout_wv_webview_content);
        // Robolectric's WebView does not fetch pages itself, so the page-load callbacks are played
        // here and the loaded URL is then fetched directly over HTTP.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        assertTrue(http(shadowOf(web).getLastLoadedUrl(), null).contains("The terms of the example checkout service (en_US)"));
        run.back().waitFor(ReviewAndContinueFragment.class);

        // Card page 0 is the card whose issuer asks for 3-D Secure, so Continue opens the web view
        // instead of paying at once.
        CheckoutRoutes.paid = true;
        WalletFlowsTest.swipe(run, R.id.com_pelvinex_checkout_vp_card_carousel_container, 0);
        run.click(R.id.com_pelvinex_checkout_bt_rc_pay_continue).until(() -> run.screen() instanceof VisaWebViewFragment);
        // Shadow.extract returns this test's PostingWebView shadow, which holds the URL and body
        // the screen posted to the issuer.
        PostingWebView issuer = Shadow.extract(run.view(R.id.com_pelvinex_checkout_wv_webview_content));
        // The browser's part: the issuer's page, its form posted back to the service, which sends the page on to the callback.
        Matcher form = Pattern.compile("action=\"([^\"]+)\".*name=\"([^\"]+)\" value=\"([^\"]+)\"")
                .matcher(http(issuer.postedUrl, issuer.postedData));
        // Without DOTALL, . stops at line breaks, so the action and the field must sit on one line
        // of the page; the greedy .* takes the last name/value pair on that line.
        assertTrue(form.find());
        // The field is sent back URL-encoded, as a browser would send it; because http returns a
        // 302's Location, callback is the URL the service redirects to, not a page.
        String callback = http(form.group(1), (form.group(2) + "=" + URLEncoder.encode(form.group(3), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        // Calling onPageStarted with that URL hands the redirect to the screen's own
        // WebViewClient, the way a real navigation would begin.
        issuer.getWebViewClient().onPageStarted((WebView) run.view(R.id.com_pelvinex_checkout_wv_webview_content), callback, null);
        String result = run.result();
        assertTrue(result.startsWith("paid: ") && result.contains("\"threeDSApplied\":true"));
    }

    /** The web view's renderer stand-in: keeps the form a page posts, as its browser would send it. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Null until the page calls postUrl; each call overwrites the last, and nothing is loaded.
         */
        String postedUrl;
        byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    /** GET (or POST a form); answers the page, or where a redirect goes. */
    private static String http(String url, byte[] form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a redirect can be handed back as its Location.
        connection.setInstanceFollowRedirects(false);
        // A null form means GET; otherwise setDoOutput turns the request into a POST with the
        // bytes as its body.
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form);
            }
        }
        // Only 302 counts as a redirect; any other status falls through to the body, and
        // HttpURLConnection's getInputStream throws IOException for an error status.
        if (connection.getResponseCode() == 302) return connection.getHeaderField("Location");
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

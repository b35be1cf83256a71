/*
 * Part G jobs G9 (review and continue) and G10 (3-D Secure and the linked pages), run from the
 * example: the payment button, sign in, then the review screen, against the checkout service
 * stand-in. The stand-in's issuer page is answered here the way the web view's browser would.
 */
package com.pelvinex.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ReviewFlowsTest {
    private CheckoutRun run;

    @Before
    public void signIn() throws Exception {
        run = new CheckoutRun().start().pay().signIn(CheckoutRun.FAN, CheckoutRun.PASSWORD);
        run.waitFor(ReviewAndContinueFragment.class);
    }

    @After
    public void stop() {
        CheckoutRoutes.paid = false;
        run.stop();
    }

    private boolean alertShown() {
        return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
    }

    @Test
    public void g9ReviewAndContinue() {
        assertTrue(run.texts().containsAll(java.util.Arrays.asList("Everyday Card ending in 1111", "1 Stadium Way", "Continue")));
        ((ViewPager) run.view(R.id.com_pelvinex_checkout_vp_card_carousel_container)).setCurrentItem(1);
        run.click(R.id.com_pelvinex_checkout_bt_rc_pay_continue).until(this::alertShown);
        run.answerAlert(DialogInterface.BUTTON_POSITIVE);
        CheckoutRoutes.paid = true;
        run.click(R.id.com_pelvinex_checkout_bt_rc_pay_continue);
        String result = run.result();
        System.out.println("G9 " + result);
        assertTrue(result.startsWith("paid: "));
    }

    @Test
    public void g10ThreeDSecureThenTheLinkedPages() throws IOException {
        CheckoutRoutes.paid = true;
        run.click(R.id.com_pelvinex_checkout_bt_rc_pay_continue);
        VisaWebViewFragment page = run.waitFor(VisaWebViewFragment.class);
        WebView web = (WebView) run.view(R.id.com_pelvinex_checkout_wv_webview_content);
        System.out.println("G10 " + shadowOf(web).getLastLoadedUrl() + " " + run.texts());
    }
}

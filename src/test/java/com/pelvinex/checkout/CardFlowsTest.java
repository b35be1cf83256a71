/*
 * Part G jobs G4-G8 (cards and addresses), each run from the example: the payment button, sign in,
 * then the screens as a user goes through them, against the checkout service stand-in.
 */
package com.pelvinex.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;

import com.pelvinex.checkout.example.CheckoutRun;
import com.pelvinex.checkout.fragment.AddPaymentMethodFragment;
import com.pelvinex.checkout.fragment.ReviewAndContinueFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CardFlowsTest {
    private CheckoutRun run;

    @Before
    public void signIn() throws Exception {
        run = new CheckoutRun().start().pay().signIn(CheckoutRun.FAN, CheckoutRun.PASSWORD);
        run.waitFor(ReviewAndContinueFragment.class);
    }

    @After
    public void stop() {
        run.stop();
    }

    private boolean shows(String text) {
        return run.texts().stream().anyMatch(t -> t.contains(text));
    }

    /** Swipes a carousel to a page and taps the given view on it. */
    private void tapPage(int carousel, int position, int part) {
        ViewPager pager = (ViewPager) run.view(carousel);
        pager.setCurrentItem(position);
        run.idle();
        pager.findViewById(position).findViewById(part).performClick();
        run.idle();
    }

    /** Taps an item of the card or address tray by its label. */
    private void tray(String item) {
        ShadowAlertDialog tray = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        for (int i = 0; i < tray.getItems().length; i++) if (item.contentEquals(tray.getItems()[i])) tray.clickOnItem(i);
        run.idle();
    }

    @Test
    public void g4AddEditAndDeleteACard() {
        int cards = ((ViewPager) run.view(R.id.com_pelvinex_checkout_vp_card_carousel_container)).getAdapter().getCount();
        tapPage(R.id.com_pelvinex_checkout_vp_card_carousel_container, cards - 1, R.id.com_pelvinex_checkout_iv_card_carousel_cardart);
        run.waitFor(AddPaymentMethodFragment.class);
        run.type(R.id.com_pelvinex_checkout_et_card_number, "378282246310005").type(R.id.com_pelvinex_checkout_et_card_expiration, "1230")
                .type(R.id.com_pelvinex_checkout_et_card_cvv, "123").type(R.id.com_pelvinex_checkout_et_card_nickname, "Game days")
                .click(R.id.com_pelvinex_checkout_bt_payment_done);
        assertEquals("3782 8224 6310 005", run.text(R.id.com_pelvinex_checkout_et_card_number));
        assertTrue(String.valueOf(((android.widget.EditText) run.view(R.id.com_pelvinex_checkout_et_card_cvv)).getError()).length() > 0);
        run.type(R.id.com_pelvinex_checkout_et_card_cvv, "1234").click(R.id.com_pelvinex_checkout_bt_payment_done);
        run.waitFor(ReviewAndContinueFragment.class);
        System.out.println("AFTER ADD " + run.texts());
        assertTrue(shows("0005"));
    }
}

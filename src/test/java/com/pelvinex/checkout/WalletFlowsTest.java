/*
 * Cards and addresses, each run from the example: the payment button, sign in, then the screens
 * as a user goes through them, against the checkout service stand-in.
 */
package com.pelvinex.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.pelvinex.checkout.example.CheckoutRun;
import com.pelvinex.checkout.fragment.AddAddressFragment;
import com.pelvinex.checkout.fragment.AddPaymentMethodFragment;
import com.pelvinex.checkout.fragment.AddressCarouselFragment;
import com.pelvinex.checkout.fragment.AddressSuggestionFragment;
import com.pelvinex.checkout.fragment.AddressVerificationNoSuggestionFragment;
import com.pelvinex.checkout.fragment.PaymentCardCarouselFragment;
import com.pelvinex.checkout.fragment.ReviewAndContinueFragment;
import com.pelvinex.checkout.fragment.VisaWebViewFragment;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.model.walletservices.external.common.VerificationStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.time.Year;
import java.time.format.DateTimeFormatter;

/**
 * Each test begins signed in as CheckoutRun.FAN on the review screen and drives its card and
 * address carousels; swipe and manualAddress are static so the other flow tests can reuse them.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletFlowsTest {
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

    /** Swipes a carousel to a page, once it has scrolled to its first selection (100 ms after it shows). */
    static void swipe(CheckoutRun run, int carousel, int position) {
        // The main looper is run 200 ms ahead, twice the 100 ms delay, so the carousel's own first
        // scroll is done and cannot undo the page set next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ((ViewPager) run.view(carousel)).setCurrentItem(position);
        // Lets the page-change handling run before the caller reads the selection.
        run.idle();
    }

    private void swipe(int carousel, int position) {
        swipe(run, carousel, position);
    }

    /** Swipes a carousel to a page and taps the given view on it. */
    private void tapPage(int carousel, int position, int part) {
        swipe(carousel, position);
        // Pages are found with findViewById(position), so each page's view carries its position as
        // its id; the part is then looked up inside it.
        run.view(carousel).findViewById(position).findViewById(part).performClick();
        run.idle();
    }

    /** Taps an item of the card or address tray by its label. */
    private void tray(String item) {
        ShadowAlertDialog tray = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Labels must match exactly, and each matching item is clicked; an unknown label clicks
        // nothing and leaves the tray open.
        for (int i = 0; i < tray.getItems().length; i++) if (item.contentEquals(tray.getItems()[i])) tray.clickOnItem(i);
        run.idle();
    }

    @Test
    public void addEditAndDeleteACard() {
        // The last page of the card carousel is the add cell, so count minus 1 opens a new-card
        // form.
        int cards = ((ViewPager) run.view(R.id.com_pelvinex_checkout_vp_card_carousel_container)).getAdapter().getCount();
        tapPage(R.id.com_pelvinex_checkout_vp_card_carousel_container, cards - 1, R.id.com_pelvinex_checkout_iv_card_carousel_cardart);
        run.waitFor(AddPaymentMethodFragment.class);
        String number = "378282246310005";
        // Digits go in one at a time, so handling that runs as the text changes sees each prefix
        // of the number.
        for (int digits = 1; digits <= number.length(); digits++) run.type(R.id.com_pelvinex_checkout_et_card_number, number.substring(0, digits));
        // An alpha of 0.2, within 0.01, marks the logo as dimmed for this number.
        assertEquals(0.2f, run.view(R.id.com_pelvinex_checkout_iv_visa_logo).getAlpha(), 0.01f); // Amex, by its prefix
        // The literal 12 and then the two-digit year four years on give a date that is always in
        // the future when the test runs.
        run.type(R.id.com_pelvinex_checkout_et_card_expiration, Year.now().plusYears(4).format(DateTimeFormatter.ofPattern("'12'yy")))
                .type(R.id.com_pelvinex_checkout_et_card_cvv, "123").type(R.id.com_pelvinex_checkout_et_card_nickname, "Game days")
                .click(R.id.com_pelvinex_checkout_bt_payment_done);
        // The number is shown grouped in fours once the field has been formatted.
        assertEquals("3782 8224 6310 005", run.text(R.id.com_pelvinex_checkout_et_card_number));
        assertTrue(String.valueOf(((EditText) run.view(R.id.com_pelvinex_checkout_et_card_cvv)).getError()).length() > 0);
        // The card is saved on the second Done, with a four-digit CVV, and the review screen
        // returns.
        run.type(R.id.com_pelvinex_checkout_et_card_cvv, "1234").click(R.id.com_pelvinex_checkout_bt_payment_done);
        run.waitFor(ReviewAndContinueFragment.class);
        // The nickname leads the label, followed by the last four digits of the number.
        assertTrue(shows("Game days Card ending in 0005"));

        // The new card is now on page 0, and tapping its card art opens the tray of actions.
        tapPage(R.id.com_pelvinex_checkout_vp_card_carousel_container, 0, R.id.com_pelvinex_checkout_iv_card_carousel_cardart);
        tray("Edit card");
        run.waitFor(AddPaymentMethodFragment.class);
        // On edit, the CVV must be typed again along with the new nickname.
        run.type(R.id.com_pelvinex_checkout_et_card_nickname, "Weekend").type(R.id.com_pelvinex_checkout_et_card_cvv, "1234")
                .click(R.id.com_pelvinex_checkout_bt_payment_done);
        run.waitFor(ReviewAndContinueFragment.class);
        assertTrue(shows("Weekend Card ending in 0005"));

        tapPage(R.id.com_pelvinex_checkout_vp_card_carousel_container, 0, R.id.com_pelvinex_checkout_iv_card_carousel_cardart);
        tray("Delete card");
        // Delete asks for confirmation, and the positive answer removes the card from the
        // carousel.
        run.answerAlert(DialogInterface.BUTTON_POSITIVE);
        run.waitFor(ReviewAndContinueFragment.class);
        assertFalse(shows("0005"));
    }

    @Test
    public void aWrongCardNumberShowsAnErrorFieldWhenFocusedAgain() {
        tapPage(R.id.com_pelvinex_checkout_vp_card_carousel_container, pages(R.id.com_pelvinex_checkout_vp_card_carousel_container) - 1,
                R.id.com_pelvinex_checkout_iv_card_carousel_cardart);
        run.waitFor(AddPaymentMethodFragment.class);
        run.type(R.id.com_pelvinex_checkout_et_card_number, "4111111111111112"); // fails the Luhn sum
        EditText number = (EditText) run.view(R.id.com_pelvinex_checkout_et_card_number);
        // Focus moves away and then back, and the field's error state is read from the resource id
        // of its background drawable.
        run.view(R.id.com_pelvinex_checkout_et_card_expiration).requestFocus();
        number.requestFocus();
        run.idle();
        assertEquals(R.drawable.com_pelvinex_checkout_edittext_white_error, shadowOf(number.getBackground()).getCreatedFromResId());
    }

    @Test
    public void pickACard() {
        // The carousel fragment is found in the review screen's child manager by the ViewPager's
        // id.
        PaymentCardCarouselFragment cards = (PaymentCardCarouselFragment) run.screen().getChildFragmentManager()
                .findFragmentById(R.id.com_pelvinex_checkout_vp_card_carousel_container);
        assertEquals("pi-visa", cards.getSelectedInstrument().getId());
        swipe(R.id.com_pelvinex_checkout_vp_card_carousel_container, 0);
        // The selection starts on a card other than page 0's pi-mc, and swiping to page 0 changes
        // it.
        assertEquals("pi-mc", cards.getSelectedInstrument().getId());
        // Paying with the picked card: its issuer (of the two, only this card's) asks for 3-D Secure first.
        run.click(R.id.com_pelvinex_checkout_bt_rc_pay_continue).until(() -> run.screen() instanceof VisaWebViewFragment);
    }

    private int pages(int carousel) {
        // Counts the adapter's pages, including the add cell at the end.
        return ((ViewPager) run.view(carousel)).getAdapter().getCount();
    }

    /** From the review screen: the address carousel's add cell, then the address form. */
    private void newAddress(String name, String phone) {
        // The last page is the add cell, which opens an empty address form.
        tapPage(R.id.com_pelvinex_checkout_vp_address_carousel_container, pages(R.id.com_pelvinex_checkout_vp_address_carousel_container) - 1,
                R.id.com_pelvinex_checkout_ll_visa_address_carousel_item);
        run.waitFor(AddAddressFragment.class);
        // Only the name and phone are typed; the address lines are left to the caller.
        run.type(R.id.com_pelvinex_checkout_et_add_address_name, name).type(R.id.com_pelvinex_checkout_et_add_address_phone, phone);
    }

    private void manualAddress(String line1, String city, String state, String postal) {
        manualAddress(run, line1, city, state, postal);
    }

    /** On the address form: the search field, then manual entry of the address. */
    static void manualAddress(CheckoutRun run, String line1, String city, String state, String postal) {
        // The search field is tapped and typed into before the manual link, as a user would do,
        // and line1 is then typed again into its own field.
        run.click(R.id.com_pelvinex_checkout_et_add_address_search).type(R.id.com_pelvinex_checkout_et_add_address_search, line1)
                .click(R.id.com_pelvinex_checkout_tv_add_address_manual)
                .type(R.id.com_pelvinex_checkout_et_add_address_line1, line1).type(R.id.com_pelvinex_checkout_et_add_address_city, city)
                .type(R.id.com_pelvinex_checkout_et_add_address_state, state).type(R.id.com_pelvinex_checkout_et_add_address_postal, postal);
    }

    @Test
    public void addAnAddressFromSuggestionsThenEditIt() {
        newAddress("Alex Guest", "2125550123");
        AutoCompleteTextView search = (AutoCompleteTextView) run.view(R.id.com_pelvinex_checkout_et_add_address_search);
        run.click(R.id.com_pelvinex_checkout_et_add_address_search).type(R.id.com_pelvinex_checkout_et_add_address_search, "350 Fifth");
        // The test waits until the service's suggestions arrive and the first one begins with 350
        // Fifth Avenue.
        run.until(() -> search.getAdapter().getCount() > 0 && search.getAdapter().getItem(0).toString().startsWith("350 Fifth Avenue"));
        // The tap on the drop-down's first row.
        ListView dropDown = new ListView(search.getContext());
        // A new ListView on the search field's adapter is passed as the parent, so a listener that
        // reads the item through its parent gets row 0.
        dropDown.setAdapter(search.getAdapter());
        search.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        // The test waits for the postal field to read 10118, which shows the picked suggestion has
        // filled the form, before checking the city.
        run.until(() -> "10118".equals(run.text(R.id.com_pelvinex_checkout_et_add_address_postal)));
        assertEquals("New York", run.text(R.id.com_pelvinex_checkout_et_add_address_city));
        run.click(R.id.com_pelvinex_checkout_bt_add_address_save).waitFor(ReviewAndContinueFragment.class);
        assertTrue(shows("Alex Guest"));

        // The saved address is now on page 0, and tapping it opens its tray.
        tapPage(R.id.com_pelvinex_checkout_vp_address_carousel_container, 0, R.id.com_pelvinex_checkout_ll_visa_address_carousel_item);
        tray("Edit address");
        run.waitFor(AddAddressFragment.class);
        // Only line2 is added; the rest of the address stays as saved.
        run.type(R.id.com_pelvinex_checkout_et_add_address_line2, "Floor 86").click(R.id.com_pelvinex_checkout_bt_add_address_save);
        run.waitFor(ReviewAndContinueFragment.class);
        assertTrue(shows("Floor 86"));
    }

    @Test
    public void leavingAnUnchangedEditFormLeavesTheNextNewAddressBlank() {
        tapPage(R.id.com_pelvinex_checkout_vp_address_carousel_container, 0, R.id.com_pelvinex_checkout_ll_visa_address_carousel_item);
        tray("Edit address");
        run.waitFor(AddAddressFragment.class);
        run.back().waitFor(ReviewAndContinueFragment.class);
        newAddress("Alex Guest", "2125550123");
        // Line1 must be blank, so the new-address form does not keep the address that was opened
        // for editing.
        assertEquals("", run.text(R.id.com_pelvinex_checkout_et_add_address_line1));
    }

    @Test
    public void addressVerificationSuggestsOrKeepsTheAddress() {
        newAddress("Alex Guest", "2175550123");
        // With postal code 62799, Save leads to the suggestion screen, which shows 62701 as well.
        manualAddress("1 Stadium Way", "Springfield", "IL", "62799");
        run.click(R.id.com_pelvinex_checkout_bt_add_address_save).waitFor(AddressSuggestionFragment.class);
        assertTrue(shows("62799") && shows("62701"));
        // The use button on the suggested side saves the corrected address, so 62799 no longer
        // shows.
        run.activity().getSupportFragmentManager().findFragmentById(R.id.com_pelvinex_checkout_fg_address_suggestion_suggested).getView()
                .findViewById(R.id.com_pelvinex_checkout_bt_address_suggestion_use).performClick();
        run.waitFor(ReviewAndContinueFragment.class);
        assertTrue(shows("Alex Guest") && !shows("62799"));

        newAddress("Alex Guest", "2175550123");
        manualAddress("9 Nowhere Lane", "Springfield", "IL", "62701");
        // An address with no suggestion leads to the no-suggestion screen, and its Save keeps the
        // address as typed.
        run.click(R.id.com_pelvinex_checkout_bt_add_address_save).waitFor(AddressVerificationNoSuggestionFragment.class);
        run.click(R.id.com_pelvinex_checkout_bt_address_verification_no_suggestion_save).waitFor(ReviewAndContinueFragment.class);
        assertTrue(shows("9 Nowhere Lane"));
    }

    @Test
    public void keepingTheAddressAsEnteredSendsItAsAConsumerOverride() {
        newAddress("Alex Guest", "2175550123");
        manualAddress("1 Stadium Way", "Springfield", "IL", "62799");
        run.click(R.id.com_pelvinex_checkout_bt_add_address_save).waitFor(AddressSuggestionFragment.class);
        // The use button on the you-entered side keeps the address as it was typed.
        run.activity().getSupportFragmentManager().findFragmentById(R.id.com_pelvinex_checkout_fg_address_suggestion_you_entered).getView()
                .findViewById(R.id.com_pelvinex_checkout_bt_address_suggestion_use).performClick();
        // The address being sent, before the answer is handled.
        assertEquals(VerificationStatus.CONSUMER_OVERRIDE, AuthenticatedUserFlowData.getInstance().getNewShippingAddress().getVerificationStatus());
        run.waitFor(ReviewAndContinueFragment.class);
        // The saved address keeps the typed postal code.
        assertTrue(shows("62799"));
    }

    @Test
    public void chooseOrDeleteAShippingAddress() {
        // waitFor returns the fragment it waited for, so its child fragments can be searched.
        ReviewAndContinueFragment review = run.waitFor(ReviewAndContinueFragment.class);
        AddressCarouselFragment carousel = (AddressCarouselFragment) review.getChildFragmentManager()
                .findFragmentById(R.id.com_pelvinex_checkout_vp_address_carousel_container);
        // addr-home starts selected, and page 0 holds addr-office.
        assertEquals("addr-home", carousel.getSelectedAddress().getId());
        swipe(R.id.com_pelvinex_checkout_vp_address_carousel_container, 0);
        assertEquals("addr-office", carousel.getSelectedAddress().getId());
        // Continue stays enabled after the selected address changes.
        assertTrue(run.view(R.id.com_pelvinex_checkout_bt_rc_pay_continue).isEnabled());

        tapPage(R.id.com_pelvinex_checkout_vp_address_carousel_container, 0, R.id.com_pelvinex_checkout_ll_visa_address_carousel_item);
        tray("Delete address");
        // The address on page 0 is deleted once confirmed, and its street line must no longer
        // show.
        run.answerAlert(DialogInterface.BUTTON_POSITIVE).waitFor(ReviewAndContinueFragment.class);
        assertFalse(shows("350 Fifth Avenue"));
    }
}

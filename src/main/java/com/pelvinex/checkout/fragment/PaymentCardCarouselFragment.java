/*
 * Turns the activity's card ViewPager into a carousel of the session's payment instruments, with
 * an add-card page after the last instrument. onCreateView loads the list from
 * AuthenticatedUserFlowData, attaches a CardCarouselAdapter and schedules a scroll to the chosen
 * card. onPageScrolled scales the pages around the current one while the user swipes.
 * onPageSelected maps the page back to an instrument in reverse order and tells the static
 * ReviewAndContinueFragment whether the primary action is ready. newInstance must run before
 * onCreateView, because the listener it stores is used there without a null check.
 */
package com.pelvinex.checkout.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.cards.CardCarouselAdapter;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.model.IntentData;
import com.pelvinex.checkout.model.walletservices.external.common.PaymentInstrument;
import com.pelvinex.checkout.model.walletservices.external.common.VerificationStatus;
import com.pelvinex.checkout.utils.CheckoutTextUtils;

import java.util.List;

public class PaymentCardCarouselFragment extends BaseCheckoutFragment implements ViewPager.OnPageChangeListener {
    private static final String TAG = PaymentCardCarouselFragment.class.getSimpleName();
    /**
     * Static, so it is shared by every instance and outlives any one fragment. It is set by
     * newInstance and cleared by clearCarouselListener.
     */
    private static ReviewAndContinueFragment carouselListener;
    private CardCarouselAdapter cardAdapter;
    private ViewPager cardCarousel;
    /**
     * Static because createAddCardLayoutParams is static. Until some onCreate has run, it is 0.
     */
    private static int addCardMarginPx;
    private List<PaymentInstrument> paymentInstruments;
    /**
     * Null while the add-card page is selected.
     */
    private PaymentInstrument selectedInstrument;

    public static PaymentCardCarouselFragment newInstance(ReviewAndContinueFragment listener) {
        PaymentCardCarouselFragment result = new PaymentCardCarouselFragment();
        result.setArguments(new Bundle());
        PaymentCardCarouselFragment.carouselListener = listener;
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Converts 15dp to pixels with rounding. For example, density 2.0 gives 30.5, which is
        // truncated to 30.
        addCardMarginPx = (int) (VisaActivity.getInstance().getResources().getDisplayMetrics().density * 15 + 0.5f);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        decodeString(ENCODED[40] - 1, ENCODED[27], ENCODED[27]).intern();

        int itemWidth = getResources().getDimensionPixelSize(R.dimen.com_pelvinex_checkout_carousel_item_width_px);
        // The negative page margin pulls neighbouring pages over the current one. For example, a
        // screen width of 1080, an item width of 800 and twenty_px of 40 give -(1080 - 800 - 40) =
        // -240.
        int negativeMargin = -(CheckoutTextUtils.getScreenWidth(getActivity()) - itemWidth -
                getResources().getDimensionPixelSize(R.dimen.com_pelvinex_checkout_twenty_px));

        cardCarousel = null;
        AuthenticatedUserFlowData session = AuthenticatedUserFlowData.getInstance();

        // Set up the cards to display
        IntentData intentData = session.getIntentData();
        if (null != intentData) {
            this.paymentInstruments = intentData.getPaymentInstruments();
        }

        this.cardAdapter = new CardCarouselAdapter(VisaActivity.getInstance());
        // The pager is looked up in the activity rather than in this fragment's view. If it is
        // missing, no view is created.
        cardCarousel = (ViewPager) VisaActivity.getInstance().findViewById(R.id.com_pelvinex_checkout_vp_card_carousel_container);
        if (null == cardCarousel) return null; //Error state
        // Clears any pages left from an earlier attachment before the new adapter is set.
        cardCarousel.removeAllViews();
        cardCarousel.setAdapter(this.cardAdapter);
        cardCarousel.setPageMargin(negativeMargin); // In pixels so make it negative for overlap
        cardCarousel.setOnPageChangeListener(this);

        int cardPosition = -1;
        if (null != paymentInstruments) {

            // The default page is the last instrument position. With 3 instruments this is 2,
            // which maps to instrument 0 through the reversed lookup in onPageSelected.
            cardPosition = paymentInstruments.size() - 1;
            if (session.isNeedToScrollToNewlyAddedPI()) {
                cardPosition = session.getCardPositionToScrollTo();
            }
            // Keeping up to size pages off screen keeps neighbouring pages attached, so
            // onPageScrolled can find them among the pager's children.
            cardCarousel.setOffscreenPageLimit(paymentInstruments.size());
            final int cardPositionToScrollTo = cardPosition;
            if (paymentInstruments.size() > 0) {
                carouselListener.setPrimaryReady(true);
                // The scroll is delayed by 100 ms so the adapter's pages exist first. The null
                // check covers onDestroy having cleared the pager in the meantime.
                cardCarousel.postDelayed(new Runnable() {
                    public final void run() {
                        if (null != PaymentCardCarouselFragment.this.cardCarousel) {
                            PaymentCardCarouselFragment.this.cardCarousel.setCurrentItem(cardPositionToScrollTo);
                        }
                    }
                }, 100);
                // Runs synchronously, so selectedInstrument and the ready state are set before the
                // delayed scroll happens.
                onPageSelected(cardPositionToScrollTo); // Force position changed listener to add the + card
            }
            else {
                // An empty list leaves only the add-card page, so the primary action is not ready.
                // A null list leaves the listener untouched.
                carouselListener.setPrimaryReady(false);
            }
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void navigateBack() {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public final String getScreenName() {
        return TAG;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        float scale;

        // Pages are matched by child id equal to the page position. The current page shrinks from
        // 1.0 to 0.75 as the next one grows from 0.75 to 1.0. For example, an offset of 0.5 scales
        // both pages to 0.875.
        for (int i = 0; i < cardCarousel.getChildCount(); i++) {
            RelativeLayout view = (RelativeLayout) cardCarousel.getChildAt(i);
            assert view != null;
            if (view.getId() == position) {
                view.setSelected(true);
                scale = 1.0f - positionOffset / 4.0f;
                view.setScaleX(scale);
                view.setScaleY(scale);
            }
            if (view.getId() == position + 1) {
                scale = positionOffset / 4.0f + 0.75f;
                view.setScaleX(scale);
                view.setScaleY(scale);
            }
        }
    }

    public final PaymentInstrument getSelectedInstrument() {
        return this.selectedInstrument;
    }

    @Override
    public void onPageSelected(int position) {
        decodeString(ENCODED[27], ENCODED[14], -ENCODED[25]).intern();
        // Any position at or beyond the list size is the add-card page. For example, with 3
        // instruments, position 3 is the add-card page.
        if (null == paymentInstruments || position >= paymentInstruments.size()) { // We have an add card
            this.selectedInstrument = null;
            this.carouselListener.setPrimaryReady(false);
            updateAddCardButton(Gravity.CENTER);
            return;
        } else {
            // Pages are in reverse list order, so position 0 shows the last instrument.
            this.selectedInstrument = paymentInstruments.get(paymentInstruments.size() - 1 - position);
        }
        // Ready only if the card is not expired, is accepted, has not failed the 3DS check and is
        // not NOT_VERIFIED.
        if (this.selectedInstrument.isExpired() || !this.selectedInstrument.isAccepted() || this.selectedInstrument.isThreeDSCheckFailed() ||
                VerificationStatus.NOT_VERIFIED.equals(this.selectedInstrument.getVerificationStatus())) {
            this.carouselListener.setPrimaryReady(false);
        } else {
            this.carouselListener.setPrimaryReady(true);
        }
        updateAddCardButton(Gravity.LEFT);
    }

    /**
     * Gravity.LEFT centres the add icon vertically with a left margin. Any other gravity centres it
     * fully.
     * Exceptions, such as a missing tagged view, are caught so page selection never throws.
     */
    private void updateAddCardButton(int gravity) {
        try {
            // The add-card page is found by its tag. If it is absent, view is null, and the
            // resulting exception is caught below.
            RelativeLayout view = (RelativeLayout) cardCarousel.findViewWithTag(decodeString(ENCODED[5], ENCODED[27], ENCODED[14]).intern());
            RelativeLayout.LayoutParams layout;
            ImageView addIcon = (ImageView) view.findViewById(R.id.com_pelvinex_checkout_iv_card_carousel_add);
            if (gravity == Gravity.LEFT) {
                layout = createAddCardLayoutParams();
                addIcon.setLayoutParams(layout);
            } else {
                layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                layout.addRule(RelativeLayout.CENTER_IN_PARENT);
                addIcon.setLayoutParams(layout);
            }
        } catch(final Exception e) {
            new StringBuilder().append(decodeString(31, ENCODED[40], ENCODED[11]).intern()).append(e.getCause());
        }
    }

    /**
     * Public and static, so other code can build the same left-aligned placement. The margin is 0
     * until onCreate has set addCardMarginPx.
     */
    public static RelativeLayout.LayoutParams createAddCardLayoutParams() {
        RelativeLayout.LayoutParams result = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        result.addRule(RelativeLayout.CENTER_VERTICAL);
        result.setMargins(addCardMarginPx, 0, 0, 0);
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching the listener stops page callbacks from reaching this destroyed fragment.
        if (null != cardCarousel) cardCarousel.setOnPageChangeListener(null);
        cardCarousel = null;
        if (null != cardAdapter) cardAdapter.detach();
    }

    /**
     * Only clears the static reference; nothing else is reset.
     */
    public static void clearCarouselListener() {
        carouselListener = null;
    }

    // Decodes an obfuscated string from the encoded byte table.
    private static String decodeString(int offset, int length, int seed) {
        // The result has length * 2 + 13 bytes. Each byte adds the next table entry to a running
        // key that starts at seed + 62, reading from position 66 - offset * 2 onward.
        byte[] data = new byte[length * 2 + 13];
        int pos = 65 - offset * 2;
        int key = seed + 62;
        int index = -1;
        while (true) {
            index++;
            data[index] = (byte) key;
            pos++;
            if (index == data.length - 1) {
                return new String(data, 0);
            }
            key += ENCODED[pos];
        }
    }

    private static final byte[] ENCODED = {63, -72, -121, 61, 44, 6, -9, -8, -68, 78, 1, 5, -84, 76, 3, -14, 3, -68, 86, -13, -4, 18, -87, 84, 2, -53, 35, 0, -68, 73, 5, -78, 86, -13, -4, 18, -7, -15, 6, -2, 13, -82, 49, -1, -43, 47, -13, -4, 19, -15, -15, 19, -4, 18, 35, 0, -34, 51, -1, 0, -5, -1, -24, 19, -4, 18, -14, 7, -7, -2, 17, -15, -1, -68, 80, -1, 4, -10, 11, -11, 6, -1, -52, -26};
}

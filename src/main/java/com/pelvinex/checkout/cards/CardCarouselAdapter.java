/*
 * Builds the pages of a ViewPager card carousel from the payment instruments held by the shared
 * AuthenticatedUserFlowData. The constructor copies those instruments in reverse order and then
 * appends an empty PaymentInstrument, so the last position is always the add-card page.
 * instantiateItem inflates one page per position. Card pages get art, a label and a status line;
 * the add-card page shows its button instead. Only the first page this adapter ever builds is
 * shown at full scale. A click on a card opens a PaymentTrayDialog, while a click on the add-card
 * page either publishes a sign-in modal event or posts an AddPaymentInstrumentEvent.
 */
package com.pelvinex.checkout.cards;

import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.event.SignInModalEvent;
import com.pelvinex.checkout.event.paymentinstrument.AddPaymentInstrumentEvent;
import com.pelvinex.checkout.fragment.PaymentCardCarouselFragment;
import com.pelvinex.checkout.session.ChallengeDataStore;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.model.CardBrand;
import com.pelvinex.checkout.model.IntentData;
import com.pelvinex.checkout.model.walletservices.external.common.PaymentInstrument;
import com.pelvinex.checkout.model.walletservices.external.common.VerificationStatus;
import com.pelvinex.checkout.utils.CheckoutTextUtils;
import com.pelvinex.checkout.analytics.AnalyticsEvent;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.bus.EventBusHolder;
import com.pelvinex.checkout.foundation.core.ApiService;
import com.pelvinex.checkout.widget.PaymentTrayDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter for card carousel using a ViewPager
 *
 */
public class CardCarouselAdapter extends PagerAdapter {

  /**
   * Encoded string table read by {@link #decode(int, int, int)}.
   */
  private static final byte[] ENCODED_STRINGS = {113, -104, -20, -97, -30, -17, 14, 68, -65, -17, -2, 84, -85, 3, 6,
      76, -78, -1, -5, 84, -70, -9, -6, 7, 10, 3, 6, 44, -84, 5, 79, -67, 2, -17, 14, 68, -33, -49, -2, 84, -26, 26,
      14, -35, 0, 34, -51, 1, 0, 5, 1, 43, -34, -9, -6, 15, -13, -35, 0, 34, -51, 1, 0, 5, 1, 24, -19, 4, -18};
  /**
   * Static and mutable; it is bitwise-ORed into the keyIndex arguments passed to decode, so
   * changing it moves where decode starts reading ENCODED_STRINGS.
   */
  private static int stringSeed = 32;
  /**
   * Tag used when showing the card dialog.
   */
  private static final String TAG = CardCarouselAdapter.class.getSimpleName();
  /**
   * Instance to main activity.
   *
   */
  private VisaActivity activity;
  /**
   * Payment instruments associated with this user.
   *
   */
  private ArrayList instruments;
  /**
   * Authenticated user flow data.
   *
   */
  private AuthenticatedUserFlowData flowData;
  /**
   * Set on the first instantiateItem call and never reset, so every page built after that,
   * including pages rebuilt after notifyDataSetChanged, starts at 0.75 scale.
   */
  private boolean firstItemShown = false;

  /**
   * Example: intent data with instruments [A, B] gives the list [B, A, placeholder] and a count of
   * 3, with position 2 being the add-card page; missing intent data or instruments gives
   * [placeholder] and a count of 1.
   */
  public CardCarouselAdapter(VisaActivity activity) {
    this.activity = activity;
    flowData = AuthenticatedUserFlowData.getInstance();
    instruments = new ArrayList();
    IntentData intentData = flowData.getIntentData();
    if (intentData != null && intentData.getPaymentInstruments() != null) {
      instruments.addAll(intentData.getPaymentInstruments());
      // The list is reversed before the placeholder is appended, so the placeholder stays at the
      // end.
      Collections.reverse(instruments);
      instruments.add(new PaymentInstrument());
    } else {
      instruments.add(new PaymentInstrument());
    }
  }

  @Override
  public Object instantiateItem(ViewGroup container, final int position) {
    RelativeLayout pageViewGroup =
        (RelativeLayout) View.inflate(
            container.getContext(), R.layout.com_pelvinex_checkout_card_carousel_item, null);
    // The page view's id is its adapter position.
    pageViewGroup.setId(position);
    // Default art; Visa cards keep it whether accepted or not, and only non-Visa brands switch to
    // the default card art below.
    int cardArtRes = R.drawable.com_pelvinex_checkout_carousel_visa_card;

    final ImageView cardArt = (ImageView) pageViewGroup.findViewById(R.id.com_pelvinex_checkout_iv_card_carousel_cardart);
    final TextView text = (TextView) pageViewGroup.findViewById(R.id.com_pelvinex_checkout_tv_card_carousel_cardnumber);
    final TextView textExp = (TextView) pageViewGroup.findViewById(R.id.com_pelvinex_checkout_tv_card_carousel_expiry);
    final ImageView expIndicator = (ImageView) pageViewGroup.findViewById(R.id.com_pelvinex_checkout_iv_card_carousel_expiry);
    final ImageView addCardButton = (ImageView) pageViewGroup.findViewById(R.id.com_pelvinex_checkout_iv_card_carousel_add);

    // The button starts hidden and is made visible only on the add-card page.
    addCardButton.setVisibility(View.GONE);
    // Relies on the constructor's invariant that the last entry is the empty placeholder
    // instrument.
    if(position == instruments.size()-1) { // last page is the add-card placeholder
      cardArt.setImageResource(R.drawable.com_pelvinex_checkout_carousel_bkgnd);
      cardArt.setContentDescription(activity.getResources().getString(R.string.com_pelvinex_checkout_acc_add_a_card));
      pageViewGroup.setTag(decode(-ENCODED_STRINGS[66], stringSeed | 0x15, -ENCODED_STRINGS[21]));
      addCardButton.setVisibility(View.VISIBLE);
      addCardButton.setTag(decode(-ENCODED_STRINGS[66], stringSeed | 7, ENCODED_STRINGS[23]));

      IntentData intentData = flowData.getIntentData();
      if (intentData != null) {
        List<PaymentInstrument> paymentInstruments = intentData.getPaymentInstruments();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // With at least one saved instrument, the button gets the fragment's layout params;
        // otherwise it keeps the layout from the inflated XML, because the wrap-content params are
        // not applied.
        if (paymentInstruments != null && paymentInstruments.size() > 0) {
          params = PaymentCardCarouselFragment.createAddCardLayoutParams();
          addCardButton.setLayoutParams(params);
        }
      }
      textExp.setVisibility(View.GONE);
      text.setVisibility(View.GONE);
    } else {
      addCardButton.setVisibility(View.GONE);
      final PaymentInstrument instrument = (PaymentInstrument) instruments.get(position);

      CardBrand cardType = CardBrand.getCardType(instrument.getPaymentType().getCardBrand());
      if (CardBrand.VISA.equals(cardType)) {
        if (instrument.isAccepted()) {
          cardArtRes = R.drawable.com_pelvinex_checkout_carousel_visa_card;
        }
      } else {
        cardArtRes = R.drawable.com_pelvinex_checkout_carousel_default_card_art;
      }

      String nickName = instrument.getNickName();
      if (!TextUtils.isEmpty(nickName)) {
        text.setText(CheckoutTextUtils.buildLabeledText(nickName, activity.getString(R.string.com_pelvinex_checkout_rc_card_number,
            instrument.getLastFourDigits())));
      } else {
        text.setText(CheckoutTextUtils.buildCardNumberLabel(cardType.getCardType(), instrument.getLastFourDigits(), activity));
      }

      // Red is the default; only the final branch below, for a usable card, switches the text to
      // grey.
      textExp.setTextColor(activity.getResources().getColor(R.color.com_pelvinex_checkout_carousel_error_red));
      String expString = null;

      // The status checks run in priority order: not accepted, then expired, then not verified,
      // then 3-D Secure failed, then the normal expiry line; each branch assigns expString, so it
      // is non-null when used below.
      if (!instrument.isAccepted()) {
        expString =
            activity.getResources().getString(R.string.com_pelvinex_checkout_rc_unaccepted_by_merchant);
        if (!CheckoutTextUtils.isBillingCountrySupported(flowData.getIntentData(),
            instrument.getBillingAddress().getCountryCode())) {
          expString = activity.getResources().getString(
              R.string.com_pelvinex_checkout_rc_tv_merchant_not_support_billing_msg);
        }

        // Inside the not-accepted case, an unsupported card brand overrides the billing-country
        // message, which in turn overrides the generic unaccepted message; the brand check runs
        // only when payment constraints are available.
        if(AuthenticatedUserFlowData.getInstance().isPaymentConstraintsAvailable()) {

          if (!flowData.getIntentData().getIntentCreateResponse().getMerchantConfig().getPaymentConstraints()
              .isCardBrandSupportedByMerchant(instrument.getPaymentType().getCardBrand())) {
            CardBrand merchCardType =
                CardBrand.getCardType(instrument.getPaymentType().getCardBrand());
            expString = activity.getString(
                R.string.com_pelvinex_checkout_rc_tv_merchant_not_support_card_brand_msg,
                merchCardType.getCardType());
          }
        }
      } else if (instrument.isExpired()) {
        expString = activity.getString(R.string.com_pelvinex_checkout_rc_expired_card,
            instrument.getExpirationDate().getMonth(), instrument.getExpirationDate().getYear());
      } else if (VerificationStatus.NOT_VERIFIED.equals(instrument.getVerificationStatus())) {
        expString =
            activity.getResources().getString(R.string.com_pelvinex_checkout_rc_unverified_missing_info);
      } else if (instrument.isThreeDSCheckFailed()) {
        expString = activity.getResources().getString(R.string.com_pelvinex_checkout_threeDS_fail_card_message);
        // Only a 3-D Secure failure dims the card art.
        cardArt.setAlpha(.2f);
      } else {
        if (CheckoutTextUtils.isExpiringSoon(instrument.getExpirationDate().getMonth(),
            instrument.getExpirationDate().getYear())) {
          expIndicator.setVisibility(View.VISIBLE);
        }
        // Only this branch formats the year through parseYear; the expired message uses the raw
        // year.
        String parsedYear = CheckoutTextUtils.parseYear(instrument.getExpirationDate().getYear());
        expString = activity.getString(R.string.com_pelvinex_checkout_rc_expires_card,
            instrument.getExpirationDate().getMonth(), parsedYear);
        textExp.setTextColor(activity.getResources().getColor(R.color.com_pelvinex_checkout_global_font_medium_grey));
      }
      textExp.setText(expString);
      // Remote art is used only when the first card-art entry exists and has a non-empty file
      // name; in every other case the local drawable chosen above is shown.
      if (instrument.getCardArts() != null && !instrument.getCardArts().getCardArt().isEmpty()
          && instrument.getCardArts().getCardArt().get(0) != null
          && !TextUtils.isEmpty(instrument.getCardArts().getCardArt().get(0).getBaseImageFileName())) {
        decode(stringSeed | 7, 21, ENCODED_STRINGS[67]);
        instrument.getCardArts().getCardArt().get(0).getBaseImageFileName();
        // Final copy so the anonymous Runnable can capture it; used for both placeholder and
        // error, so a failed load falls back to the local art.
        final int placeholderRes = cardArtRes;
        // run() is called directly, so the image request is set up on the calling thread right
        // away.
        new Runnable() {
          @Override
          public void run() {
            ApiService.INSTANCE.getImageLoader(activity)
                .load(instrument.getCardArts().getCardArt().get(0).getBaseImageFileName())
                .placeholder(placeholderRes)
                .error(placeholderRes)
                .into(cardArt);
          }
        }.run();
      } else {
        byte fallbackSeed = ENCODED_STRINGS[44];
        decode(21, fallbackSeed, fallbackSeed);
        cardArt.setImageResource(cardArtRes);

      }

      // Without a nickname this uses the enum's toString, unlike the visible label, which uses
      // getCardType().
      String cardNick = TextUtils.isEmpty(instrument.getNickName()) ? cardType.toString() : instrument.getNickName();
      String cardSubtext = activity.getResources().getString(R.string.com_pelvinex_checkout_acc_card_ending_in,
          cardNick, instrument.getLastFourDigits());

      byte separatorSeed = ENCODED_STRINGS[44];
      // The accessibility text joins the card subtext and the status line written above.
      cardArt.setContentDescription(cardSubtext
          + decode(separatorSeed, separatorSeed | 0x26, -ENCODED_STRINGS[2]) + expString);
    }

    // The first page built is full size and the rest start at 0.75.
    if(!firstItemShown) {
      pageViewGroup.setScaleX(1.0f);
      pageViewGroup.setScaleY(1.0f);
      firstItemShown = true;
    }
    else {
      pageViewGroup.setScaleX(0.75f);
      pageViewGroup.setScaleY(0.75f);
    }

    // The listener captures this page's position; because getItemPosition returns POSITION_NONE,
    // pages are rebuilt when the data changes, so the captured position matches the current list.
    cardArt.setOnClickListener(new View.OnClickListener() {
      // Encoded string table read by decodeClickString.
      private final byte[] clickStrings = {1, 76, 82, 47, 0, 17, 2, -9, 7, -5, -69, 69, 0, 19, -12, -66, 67, 21, -82,
          82, 1, 6, -8, 13, -9, 8, 1, -76, 20, 9, -5, 0, 19, -13, 1, -66, 50, 19, 26, -10, -6, 11, 8, -82, 43,
          39, 7, 3, 0, 5, -6, -6, 11, 8, -82};

      @Override
      public void onClick(View v) {
        // Same sentinel test as above: the last position is the add-card page.
        if (position == (instruments.size() - 1)) {
          AnalyticsTracker.track();
          AnalyticsEvent analyticsEvent = AnalyticsEvent.INSTANCE;
          // On a fingerprint OAuth login, the add-card request waits on the sign-in modal that
          // ChallengeDataStore asks for, instead of going straight to the add-card screen.
          if (AuthenticatedUserFlowData.getInstance().getAuthType()
              == AuthenticatedUserFlowData.AuthType.OAUTH_LOGIN_WITH_FP) {
            SignInModalEvent signInModalEvent =
                new SignInModalEvent(2);
            ChallengeDataStore.getInstance().publish(signInModalEvent);
          } else {
            EventBusHolder.bus.post(new AddPaymentInstrumentEvent());
          }
        }
        // if one of the card options selected
        else {
          byte firstSeed = clickStrings[0];
          decodeClickString(-firstSeed, firstSeed, firstSeed).intern();
          PaymentInstrument instrument = (PaymentInstrument) instruments.get(position);
          byte secondSeed = clickStrings[4];
          decodeClickString(23, secondSeed, secondSeed).intern();
          instrument.getLastFourDigits();
          // The dialog is shown through VisaActivity.getInstance() rather than the activity field,
          // using the instrument at the captured position.
          new PaymentTrayDialog(instrument, activity).show(VisaActivity.getInstance()
              .getSupportFragmentManager(), TAG);
        }
      }

      // Decodes an obfuscated string from clickStrings.
      private String decodeClickString(int keyIndex, int lengthAdjust, int valueBase) {
        // Builds 28 - 3 * lengthAdjust bytes. The first byte is valueBase * 20 + 83, and each
        // later byte adds the next clickStrings entry minus 2, reading from keyIndex + 5 onward.
        // String(bytes, 0) turns each byte into one char with a zero high byte.
        int length = 28 - lengthAdjust * 3;
        int pos = keyIndex + 4;
        byte[] data = clickStrings;
        byte[] out = new byte[length];
        int last = length - 1;
        int value = valueBase * 20 + 83;
        int count = 0;
        while (true) {
          pos++;
          out[count] = (byte) value;
          int next = count + 1;
          if (count == last) {
            return new String(out, 0);
          }
          value = data[pos] + value - 2;
          count = next;
        }
      }
    });

    container.addView(pageViewGroup);
    return pageViewGroup;
  }

  @Override
  public void destroyItem(ViewGroup container, final int position, Object object) {
    // Detaches the page that instantiateItem added to the container.
    container.removeView((View) object);
  }

  /**
   * Includes the add-card placeholder, so the count is never below 1.
   */
  @Override
  public int getCount() {
    //Account for the 'add a card' button
    return instruments.size();
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view == object;
  }

  @Override
  public int getItemPosition(Object object) {
    // Makes the ViewPager destroy and re-instantiate every page on notifyDataSetChanged instead of
    // reusing them.
    return POSITION_NONE;
  }

  /**
   * Call this only once no more pages will be built or clicked, because instantiateItem and the
   * click listener read activity.
   */
  public final void detach() {
    activity = null;
  }

  // Decodes an obfuscated string from ENCODED_STRINGS.
  private static String decode(int valueBase, int keyIndex, int lengthAdjust) {
    // Builds 22 - lengthAdjust bytes. The first byte is valueBase + 46, and each later byte
    // subtracts the next ENCODED_STRINGS entry, reading from keyIndex + 4 onward. The result is
    // interned.
    int length = 22 - lengthAdjust;
    byte[] data = ENCODED_STRINGS;
    byte[] out = new byte[length];
    int last = length - 1;
    int pos = keyIndex + 4;
    int value = valueBase + 46;
    int count = 0;
    while (true) {
      out[count] = (byte) value;
      int next = count + 1;
      if (count == last) {
        return new String(out, 0).intern();
      }
      value += -data[pos];
      pos++;
      count = next;
    }
  }
}

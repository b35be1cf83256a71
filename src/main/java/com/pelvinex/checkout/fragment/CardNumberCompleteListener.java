/*
 * Runs after each formatted change of the card number and refreshes the fragment's brands. With at
 * least six digits and a known guess, it highlights that brand and sets the CVV icon, description
 * and hint for it; otherwise it restores all logos, removes the CVV icon and empties the CVV
 * field. Once the number reaches its brand's full length and validates, focus moves to the
 * expiration field.
 */
package com.pelvinex.checkout.fragment;

import android.graphics.drawable.Drawable;
import android.view.accessibility.AccessibilityEvent;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.model.CardBrand;
import com.pelvinex.checkout.utils.FormattingTextWatcher;

/**
 * Holds the fragment it updates; onCreateView creates one and attaches it as the card number
 * formatter's listener.
 */
public final class CardNumberCompleteListener implements FormattingTextWatcher.FormattingListener {
    private AddPaymentMethodFragment fragment = null;

    CardNumberCompleteListener(final AddPaymentMethodFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onInputChanged() {
        fragment.refreshCardBrand();
        if (fragment.cardNumber.length() >= 6
                && !CardBrand.INVALID.equals(fragment.detectedBrand)) {
            fragment.highlightDetectedBrand();
            if (!fragment.detectedBrand.equals(CardBrand.INVALID)) {
                final boolean amexCardType = fragment.detectedBrand.equals(CardBrand.AMEX);
                final Drawable cvvDrawable = amexCardType ? fragment.getResources().getDrawable(R.drawable.com_pelvinex_checkout_icon_security_code_amex) : fragment.getResources().getDrawable(R.drawable.com_pelvinex_checkout_icon_security_code);
                final int height = fragment.getResources().getDimensionPixelSize(R.dimen.com_pelvinex_checkout_pi_cvv_card_image_height);
                final int width = fragment.getResources().getDimensionPixelSize(R.dimen.com_pelvinex_checkout_pi_cvv_card_image_width);
                // setCompoundDrawables uses each drawable's bounds, so the bounds are set to the
                // configured CVV image size first; the other three drawables are kept.
                cvvDrawable.setBounds(0, 0, width, height);
                final Drawable[] drawables = fragment.cvvField.getCompoundDrawables();
                fragment.cvvField.setCompoundDrawables(drawables[0], drawables[1], cvvDrawable, drawables[3]);
                final String cardInfo = amexCardType ? fragment.getResources().getString(R.string.com_pelvinex_checkout_acc_cvv_card_type_amex)
                        : fragment.getResources().getString(R.string.com_pelvinex_checkout_acc_cvv_card_type_non_amex);
                fragment.cvvField.setContentDescription(fragment.getResources().getString(R.string.com_pelvinex_checkout_pi_et_card_cvv_hint) + cardInfo);
                fragment.cvvField.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            }
            fragment.applyHintLabel(fragment.cvvField, fragment.cvvHint,
                    R.string.com_pelvinex_checkout_pi_et_card_cvv_hint,
                    fragment.detectedBrand.equals(CardBrand.AMEX) ?
                            R.string.com_pelvinex_checkout_pi_et_card_cvv_secondary_hint_amex :
                            R.string.com_pelvinex_checkout_pi_et_card_cvv_secondary_hint,
                    true);
        } else {
            // restore the logos when the brand is unknown or less than 6 digits are entered
            fragment.brandIconsDimmed = false;
            // Clearing brandIconsDimmed lets the next recognised prefix dim the logos again.
            fragment.amexLogo.setAlpha(1F);
            fragment.mastercardLogo.setAlpha(1F);
            fragment.visaLogo.setAlpha(1F);
            fragment.discoverLogo.setAlpha(1F);
            // clear cvv icon
            final Drawable[] drawables = fragment.cvvField.getCompoundDrawables();
            fragment.cvvField.setCompoundDrawables(drawables[0], drawables[1], null, drawables[3]);
            // Emptying the CVV fires CvvTextWatcher, and the hint switches to its unfocused form.
            fragment.cvvField.setText("");
            fragment.applyHintLabel(fragment.cvvField, fragment.cvvHint,
                    R.string.com_pelvinex_checkout_pi_et_card_cvv_hint,
                    fragment.detectedBrand.equals(CardBrand.AMEX) ?
                            R.string.com_pelvinex_checkout_pi_et_card_cvv_secondary_hint_amex :
                            R.string.com_pelvinex_checkout_pi_et_card_cvv_secondary_hint,
                    false);
        }
        // For example, an AMEX cardBrand at 15 digits or another brand at 16 is validated, and
        // only a pass moves focus; below 15 digits cardBrand is already INVALID.
        if (fragment.cardNumber.length() > 14 && !CardBrand.INVALID.equals(fragment.cardBrand)) {
            // the credit card is 15-16 digits and valid allow the user to go to the
            // next field
            if (CardBrand.AMEX.equals(fragment.cardBrand)
                    && fragment.cardNumber.length() == 15
                    || !CardBrand.AMEX.equals(fragment.cardBrand)
                    && fragment.cardNumber.length() == 16) {
                if (fragment.validateCardNumber()) {
                    fragment.expirationField.requestFocus();
                }
            }
        }
    }
}

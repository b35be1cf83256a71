/*
 * Handles focus changes of the CVV field. Losing focus validates the code, stores the result in
 * fieldValidity and applies the error on failure. Gaining focus shows the brand's CVV icon and
 * description when a brand is guessed, and marks the background if the last check failed. Both
 * cases then set the hint for the current brand and focus state.
 */
package com.pelvinex.checkout.fragment;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.model.CardBrand;
import com.pelvinex.checkout.utils.CheckoutTextUtils;

final class CvvFocusListener extends BaseCheckoutFragment.FocusListener {
    private AddPaymentMethodFragment fragment = null;

    CvvFocusListener(final AddPaymentMethodFragment fragment) {
        // fragment.super() calls the FocusListener constructor with this fragment as its enclosing
        // instance, as the inner class requires.
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public final void onFieldFocusChanged(final View v, final boolean hasFocus) {
        if (!hasFocus) {
            // on focus leave validate the cvv
            final boolean cvvValidity = fragment.validateCvv();
            // A later focus gain reads this stored result to decide on the error background.
            fragment.fieldValidity.put(fragment.cvvField.getId(), cvvValidity);
            if (!cvvValidity) {
                CheckoutTextUtils.applyFieldError(fragment.cvvField, fragment.cvvError);
            }
        } else {
            // Uses the same icon setup as CardNumberCompleteListener: AMEX gets its own icon and
            // description, and any other known brand gets the common ones.
            if (!fragment.detectedBrand.equals(CardBrand.INVALID)) {
                final boolean amexCardType = fragment.detectedBrand.equals(CardBrand.AMEX);
                final Drawable cvvDrawable = amexCardType ? fragment.getResources().getDrawable(R.drawable.com_pelvinex_checkout_icon_security_code_amex) : fragment.getResources().getDrawable(R.drawable.com_pelvinex_checkout_icon_security_code);
                final int height = fragment.getResources().getDimensionPixelSize(R.dimen.com_pelvinex_checkout_pi_cvv_card_image_height);
                final int width = fragment.getResources().getDimensionPixelSize(R.dimen.com_pelvinex_checkout_pi_cvv_card_image_width);
                cvvDrawable.setBounds(0, 0, width, height);
                final Drawable[] drawables = fragment.cvvField.getCompoundDrawables();
                fragment.cvvField.setCompoundDrawables(drawables[0], drawables[1], cvvDrawable, drawables[3]);
                final String cardInfo = amexCardType ? fragment.getResources().getString(R.string.com_pelvinex_checkout_acc_cvv_card_type_amex)
                        : fragment.getResources().getString(R.string.com_pelvinex_checkout_acc_cvv_card_type_non_amex);
                fragment.cvvField.setContentDescription(fragment.getResources().getString(R.string.com_pelvinex_checkout_pi_et_card_cvv_hint) + cardInfo);
                fragment.cvvField.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            }
            if (!fragment.fieldValidity.get(fragment.cvvField.getId())) {
                CheckoutTextUtils.setErrorBackground(fragment.cvvField, fragment.cvvField.hasFocus());
            }
        }
        fragment.applyHintLabel(fragment.cvvField, fragment.cvvHint, R.string.com_pelvinex_checkout_pi_et_card_cvv_hint,
                fragment.detectedBrand.equals(CardBrand.AMEX) ?
                        R.string.com_pelvinex_checkout_pi_et_card_cvv_secondary_hint_amex :
                        R.string.com_pelvinex_checkout_pi_et_card_cvv_secondary_hint,
                hasFocus);
    }
}

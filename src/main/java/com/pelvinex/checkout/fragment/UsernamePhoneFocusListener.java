/*
 * Focus listener for the username phone field. On every focus change it re-reads the field and
 * updates its hint label. When focus leaves a non-empty field, it strips the current locale's
 * country code and writes the result back. It then marks the field in fieldDirty and updates the
 * username label.
 */
package com.pelvinex.checkout.fragment;

import android.text.TextUtils;
import android.view.View;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.utils.CheckoutTextUtils;

final class UsernamePhoneFocusListener extends BaseCheckoutFragment.FocusListener {
    /**
     * Byte table walked by the loop in onFieldFocusChanged.
     */
    private static final byte[] ENCODED = {3, 57, 60, -3, -55, 32, -46, 15, -29, -2, -19, -28, -3, -23, -36, 9, -8, -16,
            -24, -38, 24, -23, -26, -12, -2, -71, -41, 71, -36, -4, -18, -20, -18, 4, -30, -36, 9, -8, -16, -24, -38,
            24, -23, -26, -12, -2, -44, 15, -29, -2, -19, -28, -3, -23, -58, -41};
    private CreateAccountFragment fragment;

    UsernamePhoneFocusListener(CreateAccountFragment fragment) {
        // The listener is an inner class of BaseCheckoutFragment, so it needs an enclosing
        // instance, and the given fragment serves as that instance.
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public final void onFieldFocusChanged(final View focusedField, final boolean hasFocus) {
        fragment.usernamePhone = fragment.readText(fragment.usernameField, fragment.usernamePhone);
        // Runs both when the field gains and when it loses focus, with hasFocus passed through.
        fragment.applyHintLabel(fragment.usernameField, fragment.usernameLabel, R.string.com_pelvinex_checkout_cac_etCreateAccountUsernamePhoneNumber_hint, 0, hasFocus);

        if (!hasFocus) {
            if (!TextUtils.isEmpty(fragment.usernamePhone)) {
                fragment.usernamePhone = CheckoutTextUtils.stripCountryCode(fragment.usernamePhone,
                        AuthenticatedUserFlowData.getInstance().getVisaLocale().getCountry());
                fragment.usernameField.setText(fragment.usernamePhone);
                // An entry is stored even though its value is false, and PhoneTextWatcher checks
                // only whether a key is present through indexOfKey, not its value.
                fragment.fieldDirty.put(fragment.usernameField.getId(), false);
                CreateAccountFragment.updateUsernameLabel(fragment, fragment.usernamePhone);

                String key = CreateAccountFragment.defaultKey;
                byte[] data = ENCODED;
                // Fills 53 bytes starting from 109; each next byte adds the table entry at
                // dataIndex plus 15, reading from index 4, and the method returns once index 52 is
                // written.
                byte[] decoded = new byte[53];
                int dataIndex = 4;
                int value = 109;
                int index = 0;
                // Decodes the stored message and interns it; the result itself is not used.
                while (true) {
                    decoded[index] = (byte) value;
                    int next = index + 1;
                    if (index == 52) {
                        new String(decoded, 0).intern();
                        return;
                    }
                    value = data[dataIndex] + value + 15;
                    dataIndex++;
                    index = next;
                }
            }
        }
    }
}

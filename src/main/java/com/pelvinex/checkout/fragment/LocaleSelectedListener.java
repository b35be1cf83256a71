/*
 * Reacts to a locale picked in the country list by resetting the form to suit it. It looks the
 * locale up by position in the sorted locale array and puts the country code into a map under a
 * decoded key. It then resets the event store, shows the CPF section only for Brazilian Portuguese
 * and clears field errors. A toast may appear when switching into a Chinese locale, and finally it
 * stores the locale and refreshes the form.
 */
package com.pelvinex.checkout.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.analytics.AnalyticsEvent;
import com.pelvinex.checkout.analytics.EventStore;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.utils.CheckoutTextUtils;
import com.pelvinex.checkout.utils.VisaLocale;

import java.util.HashMap;
import java.util.Map;

final class LocaleSelectedListener implements AdapterView.OnItemSelectedListener {
    /**
     * Byte table read by decodeString; entry 12 also supplies the seed used in onItemSelected.
     */
    private static final byte[] ENCODED = {57, 100, -33, -75, -26, -21, 84, -70, -15, -9, 4, -9, -1, -10, 86, -86, 11,
            -10, 4, -1, -20, 12, -2};
    private CreateAccountFragment fragment;

    LocaleSelectedListener(CreateAccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position must index the same sorted order the list was filled from, or the wrong
        // locale is chosen.
        VisaLocale newLocale = VisaLocale.getSortedLocales()[position];
        Map<String, Object> cardParams = new HashMap<>();
        int seed = ENCODED[12] + 1;
        cardParams.put(
                decodeString(seed, seed, seed).intern(),
                newLocale.getCountry().getCode()
        );
        EventStore.reset();
        AnalyticsEvent event = AnalyticsEvent.COUNTRY_CHANGED;

        if (newLocale == VisaLocale.BRAZIL_PORTUGUESE) {
            fragment.rootView.findViewById(R.id.com_pelvinex_checkout_createAccountCpfContainer).setVisibility(View.VISIBLE);
            // Clearing the text and its error each time Brazil is chosen means a CPF typed earlier
            // never carries over.
            fragment.cpfField.setText("");
            CheckoutTextUtils.setFieldError(fragment.cpfField, null);
        } else {
            fragment.rootView.findViewById(R.id.com_pelvinex_checkout_createAccountCpfContainer).setVisibility(View.GONE);
        }

        CheckoutTextUtils.setFieldError(fragment.stateField, null);
        CheckoutTextUtils.setFieldError(fragment.phoneField, null);
        CheckoutTextUtils.setFieldError(fragment.usernameField, null);

        // The toast shows only when the locale actually changes into China or Hong Kong Chinese
        // from a locale that is neither, so switching between those two stays silent.
        if (AuthenticatedUserFlowData.getInstance().getVisaLocale() != newLocale &&
                (newLocale == VisaLocale.CHINA_CHINESE || newLocale == VisaLocale.HONGKONG_CHINESE) &&
                AuthenticatedUserFlowData.getInstance().getVisaLocale() != VisaLocale.CHINA_CHINESE &&
                AuthenticatedUserFlowData.getInstance().getVisaLocale() != VisaLocale.HONGKONG_CHINESE) {
            CreateAccountFragment.showRomanToast(fragment.context);
        }

        // Stored before updateCountry and refreshForm run, so any read of the shared flow data
        // during them sees the new locale.
        AuthenticatedUserFlowData.getInstance().setVisaLocale(newLocale);
        CreateAccountFragment.updateCountry(fragment, newLocale.getCountry());
        CreateAccountFragment.refreshForm(fragment);
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Returns a string of 2*lengthSeed + 20 bytes. The first byte is 78 - 4*valueSeed, and each
     * later byte is the previous one minus the next table entry minus three, reading from index 4
     * - 4*startSeed upward.
     */
    private static String decodeString(int startSeed, int valueSeed, int lengthSeed) {
        int index = -1;
        byte[] data = ENCODED;
        int value = 78 - valueSeed * 4;
        int dataIndex = 4 - startSeed * 4;
        int length = lengthSeed * 2 + 20;
        byte[] array = new byte[length];
        int endLoc = length - 1;
        while (true) {
            index++;
            array[index] = (byte) value;
            if (index == endLoc) {
                return new String(array, 0);
            }
            byte step = data[dataIndex];
            dataIndex++;
            value = value - step - 3;
        }
    }
}

package com.pelvinex.checkout.fragment;

import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.AdapterView;

import com.pelvinex.checkout.analytics.AnalyticsEvent;
import com.pelvinex.checkout.tracking.EventTracker;
import com.pelvinex.checkout.utils.Country;

/**
 * Spinner listener that applies the selected country to the fragment.
 */
final class AddAddressCountrySelectedListener
        implements AdapterView.OnItemSelectedListener {
    private static final byte[] encodedKeys = new byte[]{56, -85, 43, 106, 26, 21, -84, 70, 15, 9, -4, 9, 1, 10, -86, 86, -11, 10, -4, 1, 20, -12, 2};
    private AddAddressFragment fragment;

    AddAddressCountrySelectedListener(AddAddressFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // The position indexes countries directly, so the spinner adapter must list the same
        // countries in the same order.
        Country country = fragment.countries[position];
        ArrayMap<String, String> hashMap = new ArrayMap<>();
        // Decodes the map key from encodedKeys
        int shift = encodedKeys[12] - 1;
        // The key's length and start values derive from encodedKeys[12]. Changing that byte
        // changes the key length and every key byte.
        byte[] keyBytes = new byte[20 - shift * 2];
        int length = keyBytes.length;
        byte[] source = encodedKeys;
        int value = 78 + shift * 3;
        int index = 0;
        int sourceIndex = 3 - shift * 4;
        while (true) {
            keyBytes[index] = (byte) value;
            int next = index + 1;
            if (index == (length - 1)) {
                break;
            }
            value = source[++sourceIndex] + value - 3;
            index = next;
        }
        // The map holds one entry: the selected country's code.
        hashMap.put(new String(keyBytes, 0).intern(), country.getCode());
        EventTracker.getInstance();
        AnalyticsEvent analyticsEvent = AnalyticsEvent.CARD_BRAND_SELECTED;
        // selectCountry receives the newly selected country.
        AddAddressFragment.selectCountry(fragment, country);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}

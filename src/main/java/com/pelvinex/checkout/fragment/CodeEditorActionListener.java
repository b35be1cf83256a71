/*
 * Lets the keyboard submit the code: an Enter key event or the Done action on the code field calls
 * the VerifyCodeFragment's submitCode, which validates the code and posts it.
 */
package com.pelvinex.checkout.fragment;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class CodeEditorActionListener implements TextView.OnEditorActionListener {

    private static final byte[] ENCODED_STRINGS = {115, 121, -109, -95, -38, 6, 14, 74, -75, 3, 18, -9, 5, 19, 6};

    private VerifyCodeFragment fragment;

    CodeEditorActionListener(VerifyCodeFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // IME actions such as Done arrive with a null event, so the null check lets either the
        // hardware Enter key or the Done action through.
        if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
            String tag = VerifyCodeFragment.SIMPLE_NAME;
            // Decodes an obfuscated string whose result is not used.
            byte[] table = ENCODED_STRINGS;
            byte[] decoded = new byte[12];
            int value = 68;
            int index = 3;
            int position = 0;
            while (true) {
                decoded[position] = (byte) value;
                int next = position + 1;
                if (position == 11) {
                    new String(decoded, 0).intern();
                    fragment.submitCode();
                    // Returning false leaves the action unconsumed, so the TextView still runs its
                    // own default handling.
                    return false;
                }
                index++;
                value = value - table[index] + 5;
                position = next;
            }
        }
        return false;
    }
}

/*
 * Submits the forgot-password form from the keyboard: the Done IME action or an Enter key press
 * calls the owner's onSendInstructionsClicked, and the action is never consumed.
 */
package com.pelvinex.checkout.fragment;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class UserIdEditorActionListener implements TextView.OnEditorActionListener {
    static final String simpleName = ForgotPasswordUserIdFragment.simpleName;
    private ForgotPasswordUserIdFragment owner;

    private static final byte[] encodedBytes = {65, 95, -48, -36, 38, -6, -14, -74, 75, -3, -18, 9, -5, -19, -6};

    // Rebuilds an obfuscated string from the lookup table.
    private static String decodeString(int firstIndex, int firstOffset, int firstSecondlyFactor) {
        // Builds firstIndex + 9 bytes: the first is firstSecondlyFactor + 0x44, and each later
        // byte adds encodedBytes[j] + 5, with j starting at firstOffset + 3; values wrap to a
        // byte.
        int count = firstIndex + 9;
        byte[] chars = new byte[count];
        byte[] lookup = encodedBytes;
        int b = firstSecondlyFactor + 0x44;
        for (int k = 0, j = firstOffset + 3; true; j++) {
            chars[k] = (byte) b;
            if (k == count - 1) {
                return new String(chars, 0).intern();
            }
            b += lookup[j] + 5;
            k++;
        }
    }

    UserIdEditorActionListener(ForgotPasswordUserIdFragment owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // A null event passes the first test, so Done from the soft keyboard submits. A key event
        // must be ACTION_DOWN, and then either Enter or Done submits. An Enter key-up event is
        // rejected, so one key press submits only once.
        if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN)
                && ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE)) {
            decodeString(3, 1, 0);
            owner.onSendInstructionsClicked();
            // Returning false lets the system's default handling for the action continue.
            return false;
        }
        return false;
    }
}

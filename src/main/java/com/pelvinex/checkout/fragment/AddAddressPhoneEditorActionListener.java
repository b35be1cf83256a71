package com.pelvinex.checkout.fragment;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class AddAddressPhoneEditorActionListener
        implements TextView.OnEditorActionListener {
    private AddAddressFragment fragment;

    AddAddressPhoneEditorActionListener(AddAddressFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Only the Enter key or the Done action goes on. Any other action
        // returns early.
        if (keyEvent == null || keyEvent.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
            if (actionId != EditorInfo.IME_ACTION_DONE) {
                return false;
            }
        }
        AddAddressFragment.checkAndSave(fragment);
        // Returning false lets the default editor action still run after checkAndSave.
        return false;
    }
}

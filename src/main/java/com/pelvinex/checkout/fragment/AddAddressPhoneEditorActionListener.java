package com.pelvinex.checkout.fragment;

import android.view.KeyEvent;
import android.widget.TextView;

final class AddAddressPhoneEditorActionListener
        implements TextView.OnEditorActionListener {
    private AddAddressFragment fragment;

    AddAddressPhoneEditorActionListener(AddAddressFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onEditorAction(TextView textView, int key, KeyEvent keyEvent) {
        // 66 is KeyEvent.KEYCODE_ENTER and 6 is EditorInfo.IME_ACTION_DONE. Any other action
        // returns early.
        if (keyEvent == null || keyEvent.getKeyCode() != 66) {
            if (key != 6) {
                return false;
            }
        }
        AddAddressFragment.checkAndSave(fragment);
        // Returning false lets the default editor action still run after checkAndSave.
        return false;
    }
}

/*
 * Forwards each change of the remember-me checkbox to the sign-in fragment.
 */
package com.pelvinex.checkout.fragment;

import android.widget.CompoundButton;

final class RememberMeCheckListener implements CompoundButton.OnCheckedChangeListener {
    private SignInFragment outer;

    RememberMeCheckListener(SignInFragment outer) {
        this.outer = outer;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Passes only the new checked state. The fragment decides what to do with it.
        this.outer.onRememberMeChanged(isChecked);
    }
}

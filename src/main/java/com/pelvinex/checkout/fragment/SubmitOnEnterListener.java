/*
 * Submits the sign-in form when the keyboard's Done action fires.
 */
package com.pelvinex.checkout.fragment;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class SubmitOnEnterListener implements TextView.OnEditorActionListener {
    private SignInFragment outer;

    SubmitOnEnterListener(SignInFragment outer) {
        this.outer = outer;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Other actions are ignored.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            this.outer.submitForm();
        }
        // Returns false, so the action is never reported as consumed, even after submitting.
        return false;
    }
}

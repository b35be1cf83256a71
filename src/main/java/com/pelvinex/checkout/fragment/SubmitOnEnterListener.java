package com.pelvinex.checkout.fragment;

import android.view.KeyEvent;
import android.widget.TextView;

final class SubmitOnEnterListener implements TextView.OnEditorActionListener {
    private SignInFragment outer;

    SubmitOnEnterListener(SignInFragment outer) {
        this.outer = outer;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // 6 is EditorInfo.IME_ACTION_DONE. Other actions are ignored.
        if (6 == i) {
            this.outer.submitForm();
        }
        // Returning false leaves the event unconsumed, so the default editor handling still runs.
        return false;
    }
}

/*
 * Passes a click on to the code screen's submitCode, through the fragment it was built with.
 */
package com.pelvinex.checkout.fragment;

import android.view.View;

/**
 * Submits the entered one-time code.
 */
final class SubmitClickListener implements View.OnClickListener {
    private VerifyCodeFragment fragment;

    SubmitClickListener(VerifyCodeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.submitCode();
    }
}

package com.pelvinex.checkout.fragment;

import android.view.View;

import com.pelvinex.checkout.session.ForgotPasswordController;

/**
 * "I don't see the email": opens the code-not-sent screen for the same address, from which the
 * code can be sent again.
 */
final class DontSeeEmailClickListener implements View.OnClickListener {
    private VerifyCodeFragment fragment;

    DontSeeEmailClickListener(VerifyCodeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        ForgotPasswordController.getInstance().showCodeNotSentScreen(fragment.email);
    }
}

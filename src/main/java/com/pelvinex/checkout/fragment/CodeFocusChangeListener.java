/*
 * On every focus change, rereads the code field into the fragment's shared code, writes it back,
 * validates it when focus leaves a non-empty field, and refreshes the hint label.
 */
package com.pelvinex.checkout.fragment;

import android.text.TextUtils;
import android.view.View;

import com.pelvinex.checkout.R;

final class CodeFocusChangeListener extends BaseCheckoutFragment.FocusListener {

    private VerifyCodeFragment fragment;

    CodeFocusChangeListener(VerifyCodeFragment fragment){
        // FocusListener is an inner class of BaseCheckoutFragment, so it needs the fragment as its
        // enclosing instance.
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public final void onFieldFocusChanged(View view, boolean hasFocus ) {
        fragment.code = fragment.readText(fragment.codeInput, fragment.code);
        fragment.codeInput.setText(fragment.code);
        boolean isEmpty = TextUtils.isEmpty(fragment.code);
        // An empty field is not validated on blur, so the required error only shows through
        // submitCode.
        if (fragment.isVisible() && !hasFocus && !isEmpty) {
            fragment.validateCode(fragment.code);
        }
        fragment.applyHintLabel(fragment.codeInput, fragment.hintView, R.string.com_pelvinex_checkout_tv_forgotPassword_collect_code_hint, 0, hasFocus );
    }
}

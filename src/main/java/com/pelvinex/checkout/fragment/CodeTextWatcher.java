/*
 * After each edit, replaces the code field's text with CheckoutTextUtils.getTrimmedText's result
 * when they differ, then reports a code-entered analytics event for the fragment's flow.
 */
package com.pelvinex.checkout.fragment;

import android.text.Editable;

import com.pelvinex.checkout.flow.FlowStates;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.utils.CheckoutTextUtils;
import com.pelvinex.checkout.utils.SimpleTextWatcher;

final class CodeTextWatcher extends SimpleTextWatcher {

    private VerifyCodeFragment fragment;

    CodeTextWatcher(VerifyCodeFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public final synchronized void afterTextChanged(Editable s) {
        String trimmedCode = CheckoutTextUtils.getTrimmedText(fragment.codeInput);
        // setText re-enters afterTextChanged; on that pass the text already equals the trimmed
        // value, so this comparison ends the recursion.
        if (!fragment.codeInput.getText().toString().equals(trimmedCode)) {
            fragment.codeInput.setText(trimmedCode);
            // setText resets the cursor, so it is put back at the end of the text.
            fragment.codeInput.setSelection(trimmedCode.length());
        }
        AnalyticsTracker.sendActionEventForFragment(FlowStates.FieldChangeEvent.CODE_ENTERED, fragment.visaFlow);
    }
}

/*
 * Handles the sign-in button. It logs a click record whose value depends on the remember-me box
 * and the username, submits the form, then sends the remember-me toggle and sign-in button
 * analytics.
 */
package com.pelvinex.checkout.fragment;

import android.text.TextUtils;
import android.view.View;

import com.pelvinex.checkout.flow.FlowStates;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.session.LogReporter;
import com.pelvinex.checkout.utils.AnalyticsBuilder;

final class SignInClickListener implements View.OnClickListener {
    private SignInFragment outer;

    SignInClickListener(SignInFragment outer) {
        this.outer = outer;
    }

    @Override
    public final void onClick(View view) {
        String value;
        LogReporter.getInstance();
        AnalyticsBuilder.AnalyticsBuilderStep builder = new AnalyticsBuilder.AnalyticsBuilderStep().with(AnalyticsBuilder.AnalyticsField.SIGN_IN).with(AnalyticsBuilder.AnalyticsScreen.SIGN_IN).with(AnalyticsBuilder.AnalyticsAction.CLICK).with(this.outer.visaFlow);
        // Checked with a username gives a generated prefix plus the username. Checked with an
        // empty username gives null. Unchecked gives a fixed generated string.
        if (this.outer.rememberMeCheckBox.isChecked()) {
            if (!TextUtils.isEmpty(this.outer.getUsername())) {
                byte b = decodeBytes[30];
                value = decodeString(b, b, b).intern() + this.outer.getUsername();
            } else {
                value = null;
            }
        } else {
            byte b2 = decodeBytes[17];
            byte b3 = decodeBytes[30];
            value = decodeString(b2, b3, b3).intern();
        }
        LogReporter.sendLog(AnalyticsBuilder.build(builder.with(value)));
        // Submission happens after the click is logged and before the analytics events.
        this.outer.submitForm();
        // Reports rememberMeFlag together with the box's current checked state.
        AnalyticsTracker.sendToggleEvent(FlowStates.SwitchEvent.REMEMBER_ME, this.outer.visaFlow, this.outer.rememberMeFlag, this.outer.rememberMeCheckBox.isChecked());
        AnalyticsTracker.sendActionEventForFragment(FlowStates.ButtonEvent.SIGN_IN, this.outer.visaFlow);
    }

    /**
     * Source table for decodeString. Its values determine both generated strings used in onClick.
     */
    private static final byte[] decodeBytes = new byte[]{37, 73, 34, -88, -12, 9, -7, 9, -10, 4, 14, -18, 15, -7, -5, 17, 
			-8, 1, -12, 9, -7, 9, -10, 4, 14, -18, 15, -7, -5, 17, 0, -14};

    // Decodes an obfuscated string from decodeBytes.
    private static String decodeString(int offset, int length, int seed) {
        // Builds 15 - 2 * length bytes, so length must be below 8 to get any output. The first
        // byte is 114 + 4 * seed. Each later byte adds decodeBytes[copyNum] - 1, and copyNum
        // starts its reads at 18 - 14 * offset.
        int stop = 15 - (length * 2);
        byte[] targetBytes = new byte[stop];
        int index = 0;
        int copyNum = 17 - (offset * 14);
        byte[] copyBytes = decodeBytes;
        int tempNum = 114 + (seed * 4);
        int index2 = 0;
        while (true) {
            targetBytes[index2] = (byte) tempNum;
            copyNum++;
            index = index2 + 1;
            if (index2 == stop - 1) {
                return new String(targetBytes, 0);
            }
            tempNum = (tempNum + copyBytes[copyNum]) - 1;
            index2 = index;
        }
    }
}

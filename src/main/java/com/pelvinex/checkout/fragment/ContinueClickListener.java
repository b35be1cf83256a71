/*
 * Handles the Continue tap on the create-account form by sending analytics and then preparing the
 * submit. It builds a terms/create-account/click analytics record for the current flow and adds a
 * log message chosen from the terms checkbox state and the CPF text. After sending that log it
 * calls prepareSubmit on the fragment, then reports the terms toggle, the selected locale and the
 * continue click.
 */
package com.pelvinex.checkout.fragment;

import android.text.TextUtils;
import android.view.View;

import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.session.LogReporter;
import com.pelvinex.checkout.flow.FlowStates;
import com.pelvinex.checkout.utils.AnalyticsBuilder;

final class ContinueClickListener implements View.OnClickListener {
    /**
     * Byte table read by decodeString; entries 30 and 17 also serve as seeds for the two messages
     * built in onClick.
     */
    private static final byte[] ENCODED = {63, -72, -121, 61, 12, -9, 7, -9, 10, -4, -14, 18, -15, 7, 5, -17, 8, -1, 12,
            -9, 7, -9, 10, -4, -14, 18, -15, 7, 5, -17, 0, 14};
    private CreateAccountFragment fragment;

    ContinueClickListener(CreateAccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        LogReporter.getInstance();
        AnalyticsBuilder.AnalyticsBuilderStep analyticsBuilder = new AnalyticsBuilder.AnalyticsBuilderStep()
            .with(AnalyticsBuilder.AnalyticsField.TERMS)
            .with(AnalyticsBuilder.AnalyticsScreen.CREATE_ACCOUNT)
            .with(AnalyticsBuilder.AnalyticsAction.CLICK)
            .with(fragment.visaFlow);

        // Stays null when terms are checked but the CPF text is empty, so the builder then
        // receives null.
        String logText = null;

        if (fragment.termsCheckBox.isChecked()) {
            if (!TextUtils.isEmpty(CreateAccountFragment.getCpfText(fragment))) {
                byte seed = ENCODED[30];
                // The decoded prefix is joined with the CPF text, which is read a second time
                // through getCpfText.
                logText = decodeString(seed, seed | 0xd, ENCODED[30]).intern() + CreateAccountFragment.getCpfText(fragment);
            }

        } else
            logText = decodeString(ENCODED[30], ENCODED[17], ENCODED[30]).intern();

        LogReporter.sendLog(
            AnalyticsBuilder.build(analyticsBuilder
                .with(logText))
        );

        // Runs after the log is sent and before the toggle event, which reads the checkbox state
        // again at that point.
        CreateAccountFragment.prepareSubmit(fragment);
        AnalyticsTracker.sendToggleEvent(
            FlowStates.SwitchEvent.CONTINUE_TERMS,
            fragment.visaFlow,
            false,
            fragment.termsCheckBox.isChecked()
        );

        AnalyticsTracker.sendTextEvent(
            FlowStates.PickedValueEvent.SELECTED_LOCALE,
            fragment.visaFlow,
            AuthenticatedUserFlowData.getInstance().getVisaLocale().toString()
        );

        AnalyticsTracker.sendActionEventForFragment(
            FlowStates.ButtonEvent.CONTINUE_CLICKED,
            fragment.visaFlow
        );
    }

    /**
     * Builds a string of 15 - 4*lengthSeed bytes. The first byte is 3*valueSeed + 114, and each
     * later byte is the previous one minus the next table entry minus one, reading entries from
     * startSeed + 5 upward because dataIndex is bumped before each read.
     */
    private static String decodeString(int lengthSeed, int startSeed, int valueSeed) {
        byte[] data = ENCODED;
        int length = 15 - lengthSeed * 4;
        byte[] array = new byte[length];
        int endLoc = length - 1;
        int dataIndex = startSeed + 4;
        int conChar = valueSeed * 3 + 114;
        int ptr = 0;
        while (true) {
            dataIndex++;
            array[ptr] = (byte) conChar;
            if (ptr == endLoc) {
                // The hibyte constructor turns each byte into a char whose high byte is zero.
                return new String(array, 0);
            }
            byte step = data[dataIndex];
            ptr++;
            conChar = conChar - step - 1;
        }
    }
}

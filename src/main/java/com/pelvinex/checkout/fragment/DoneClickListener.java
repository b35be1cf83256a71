/*
 * Handles the done button. It logs the click, stores the card number text with a decoded pattern
 * removed as the initial card number that onResume restores, and submits the form. The
 * preferred-card toggle event is sent after the submit, so fragment.makeDefault already holds the
 * checkbox state read during validation. The action event is picked by comparing the mode with a
 * decoded string.
 */
package com.pelvinex.checkout.fragment;

import android.view.View;

import com.pelvinex.checkout.analytics.AnalyticsEvents;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.session.LogReporter;
import com.pelvinex.checkout.tracking.EventTracker;
import com.pelvinex.checkout.tracking.TrackingEvent;
import com.pelvinex.checkout.utils.AnalyticsBuilder;

final class DoneClickListener implements View.OnClickListener {
    /**
     * Own byte table, read by this class's decode.
     */
    private static final byte[] ENCODED = {24, 112, 20, 5, 40, -55, 48, 22, 28, -19, 34, 41, 5, 9, 26, 23, -26, 54, 22, 18,
            15, 20, 9, 9, 26, 23};
    /**
     * Only its low bit is used (79 & 1 is 1), as all three decode arguments for the mode string.
     */
    private static int decodeSeed = 79;
    private AddPaymentMethodFragment fragment = null;

    DoneClickListener(final AddPaymentMethodFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View v) {
        LogReporter.getInstance();
        LogReporter.sendLog(AnalyticsBuilder.build(
                new AnalyticsBuilder.AnalyticsBuilderStep()
                        .with(AnalyticsBuilder.AnalyticsField.DONE_BUTTON)
                        .with(AnalyticsBuilder.AnalyticsScreen.PAYMENT_METHOD)
                        .with(AnalyticsBuilder.AnalyticsAction.CLICK)
                        .with(fragment.visaFlow)
                )
        );
        // replaceAll treats the decoded text as a regular expression, and every match is removed
        // before storing.
        AuthenticatedUserFlowData.getInstance().setIntialCardNumber(fragment.cardNumberField.getText().toString()
                .replaceAll(decode(-1, 0, 0).intern(), ""));
        final String flowMode = fragment.flowMode;
        final int editFlag = decodeSeed & 1;
        if (flowMode.equals(decode(editFlag, editFlag, editFlag).intern())) {
            EventTracker.getInstance();
            TrackingEvent doneEvent = TrackingEvent.EDIT_PAYMENT_DONE;
        } else {
            EventTracker.getInstance();
            TrackingEvent doneEvent = TrackingEvent.ADD_PAYMENT_DONE;
        }
        fragment.submitPaymentInstrument();
        if (fragment.preferredCheckBox.getVisibility() == View.VISIBLE) {
            AnalyticsTracker.sendToggleEvent(AnalyticsEvents.ToggleEvent.PREFERRED_CARD, fragment.visaFlow, false, fragment.makeDefault);
        }
        final String currentFlowMode = fragment.flowMode;
        final int flag = decodeSeed & 1;
        AnalyticsTracker.sendActionEventForFragment(currentFlowMode.equals(decode(flag, flag, flag).intern())
                ? AnalyticsEvents.ActionEvent.EDIT_PAYMENT_DONE
                : AnalyticsEvents.ActionEvent.ADD_PAYMENT_DONE, fragment.visaFlow);
    }

    /**
     * Builds lengthFactor * 18 + 3 bytes. The first byte is 92 - seed * 23, and each next byte
     * adds data[index] - 17, reading from index start + 5 onward. For example, lengthFactor 1
     * gives 21 bytes.
     */
    private static String decode(final int start, final int seed, final int lengthFactor) {
        final int length = lengthFactor * 18 + 3;
        final byte[] data = ENCODED;
        int index = start + 4;
        final byte[] result = new byte[length];
        int value = 92 - seed * 23;
        int position = 0;
        while (true) {
            index++;
            final int next = position + 1;
            result[position] = (byte) value;
            if (next == length) {
                return new String(result, 0);
            }
            value = data[index] + value - 17;
            position = next;
        }
    }
}

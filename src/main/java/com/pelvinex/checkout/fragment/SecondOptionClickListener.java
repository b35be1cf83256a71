/*
 * Click handler for the second option: it records Option.SECOND on the fragment, lets the fragment
 * react through onOptionSelected, then sends a second-option card event for the current flow.
 */
package com.pelvinex.checkout.fragment;

import android.view.View;

import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.flow.FlowStates;

final class SecondOptionClickListener implements View.OnClickListener {
    private CreateAccountFragment fragment;

    SecondOptionClickListener(CreateAccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // Set before onOptionSelected runs, so the fragment sees the new choice.
        fragment.selectedOption = CreateAccountFragment.Option.SECOND;
        CreateAccountFragment.onOptionSelected(fragment);
        AnalyticsTracker.sendCardEvent(FlowStates.FlowEventType.SECOND_OPTION, fragment.visaFlow);
    }
}

/*
 * Handles the save button. It logs a click record built with AnalyticsBuilder, calls prepareSubmit
 * and then checkAndSave. Afterwards it sends analytics: a toggle event when the default-address
 * view is visible, a picked-value event with the country, and a save action event whose kind
 * depends on flowType.
 */
package com.pelvinex.checkout.fragment;

import android.view.View;

import com.pelvinex.checkout.flow.FlowStates;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.session.LogReporter;
import com.pelvinex.checkout.analytics.AnalyticsEvent;
import com.pelvinex.checkout.tracking.EventTracker;
import com.pelvinex.checkout.utils.AnalyticsBuilder;

final class AddAddressSaveClickListener
        implements View.OnClickListener {
    private AddAddressFragment fragment;

    AddAddressSaveClickListener(AddAddressFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        EventTracker.getInstance();
        AnalyticsEvent analyticsEvent = AnalyticsEvent.SAVE_CLICKED;
        LogReporter.getInstance();
        LogReporter.sendLog(AnalyticsBuilder.build(new AnalyticsBuilder.AnalyticsBuilderStep().with(AnalyticsBuilder.AnalyticsField.SAVE_BUTTON).with(AnalyticsBuilder.AnalyticsScreen.ADD_ADDRESS).with(AnalyticsBuilder.AnalyticsAction.CLICK).with(fragment.analyticsContext)));
        // prepareSubmit runs before checkAndSave, so whatever it sets on the fragment is in place
        // when validation and saving run.
        fragment.prepareSubmit();
        // The same checkAndSave runs here and on the Enter or Done key.
        AddAddressFragment.checkAndSave(fragment);
        // The toggle event is sent only when the default-address view is VISIBLE. It reports
        // defaultAddressChecked, with false as its third argument.
        if (fragment.defaultAddressView.getVisibility() == View.VISIBLE) {
            AnalyticsTracker.sendToggleEvent(FlowStates.SwitchEvent.SAVE_CARD, fragment.analyticsContext, false, fragment.defaultAddressChecked);
        }
        // country must be non-null here, or toString throws.
        AnalyticsTracker.sendTextEvent(FlowStates.PickedValueEvent.CARD_BRAND, fragment.analyticsContext, fragment.country.toString());
        // The signup and unregsignup flows send SIGNUP_SAVE. Every other flowType, including null,
        // sends SAVE.
        AnalyticsTracker.sendActionEventForFragment(fragment.flowType != AddAddressFragment.FlowType.signup && fragment.flowType != AddAddressFragment.FlowType.unregsignup ? FlowStates.ActionEvent.SAVE
                : FlowStates.ActionEvent.SIGNUP_SAVE, fragment.analyticsContext);
    }
}

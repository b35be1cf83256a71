package com.pelvinex.checkout.fragment;

import android.view.View;

import com.pelvinex.checkout.model.UpdateTermsAndConditionRequest;
import com.pelvinex.checkout.session.TermsUpdater;

/**
 * "Agree and continue" on the updated terms: sends the acceptance request the screen was opened
 * with. A failure comes back to the fragment as UpdateTermsAndConditionFailureEvent.
 */
final class AgreeClickListener implements View.OnClickListener {
    private TermsUpdateFragment fragment;

    AgreeClickListener(TermsUpdateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.hideServerError();
        TermsUpdateFragment.requireVisaActivity().setProgressBarLoaderVisibility(true);
        TermsUpdater.getInstance().acceptTerms((UpdateTermsAndConditionRequest) fragment.getArguments()
                .getSerializable(TermsUpdateFragment.ARG_REQUEST));
    }
}

package com.pelvinex.checkout.fragment;

import com.pelvinex.checkout.R;

/**
 * Posted 30 s after the terms page starts: if it has not finished by then, the loader goes and the
 * error is shown on the terms screen.
 */
final class PageLoadTimeoutTask implements Runnable {
    private final TermsWebViewClient client;

    PageLoadTimeoutTask(TermsWebViewClient client) {
        this.client = client;
    }

    @Override
    public final void run() {
        TermsUpdateFragment fragment = client.fragment;
        if (client.pageLoading && fragment.isAdded()) {
            TermsUpdateFragment.requireVisaActivity().setProgressBarLoaderVisibility(false);
            fragment.showServerError(fragment.getString(R.string.com_pelvinex_checkout_error_something_went_wrong));
        }
    }
}

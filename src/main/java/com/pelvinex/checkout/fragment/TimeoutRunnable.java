package com.pelvinex.checkout.fragment;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaActivity;

/**
 * Posted 30 s after a page starts: if no page has finished by then, loading stops and the error is
 * shown in place of the page.
 */
final class TimeoutRunnable implements Runnable {
    private final VisaWebViewClient client;

    TimeoutRunnable(VisaWebViewClient client) {
        this.client = client;
    }

    @Override
    public final void run() {
        VisaWebViewFragment fragment = client.fragment;
        if (client.loading && fragment.isAdded()) {
            fragment.webView.stopLoading();
            VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
            fragment.showServerError(fragment.getString(R.string.com_pelvinex_checkout_error_something_went_wrong));
        }
    }
}

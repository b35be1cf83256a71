package com.pelvinex.checkout.fragment;

import android.view.View;

/**
 * The card scan button starts the camera scan; the result comes back in onActivityResult.
 */
final class CardScanClickListener implements View.OnClickListener {
    private AddPaymentMethodFragment fragment = null;

    CardScanClickListener(final AddPaymentMethodFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View v) {
        fragment.startCardScan();
    }
}

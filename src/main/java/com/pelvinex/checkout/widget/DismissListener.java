package com.pelvinex.checkout.widget;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
    private PaymentTrayDialog outer;

    /**
     * The dialog closes itself after a button click, so nothing is needed here.
     */
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
    }

    DismissListener(final PaymentTrayDialog outer) {
        this.outer = outer;
    }
}

/*
 * Click handler that PaymentTrayDialog passes alongside AddressDeleteListener when it asks to
 * confirm an address delete.
 */
package com.pelvinex.checkout.widget;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
    private PaymentTrayDialog tray;

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
    }

    DismissListener(final PaymentTrayDialog tray) {
        this.tray = tray;
    }
}

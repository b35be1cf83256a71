/*
 * Confirms discarding from navigateBack's dialog, which is shown only outside sign-up and shell
 * flows. It closes the form first and then clears the new-card data in the flow state.
 */
package com.pelvinex.checkout.fragment;

import android.content.DialogInterface;

import com.pelvinex.checkout.model.AuthenticatedUserFlowData;

final class DiscardDialogListener implements DialogInterface.OnClickListener {
    private AddPaymentMethodFragment fragment = null;

    DiscardDialogListener(final AddPaymentMethodFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
        fragment.closeFragment();
        AuthenticatedUserFlowData.getInstance().clearNewPIData();
    }
}

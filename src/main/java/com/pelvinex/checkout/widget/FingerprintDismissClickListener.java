/*
 * Cancels fingerprint authentication on click. It dismisses the dialog, records the failure in
 * AuthenticatedUserFlowData, then posts a user-cancelled scan failure on the dialog's
 * eventDispatcher.
 */
package com.pelvinex.checkout.widget;

import android.view.View;

import com.pelvinex.checkout.event.fingerprint.FingerPrintScanFailureEvent;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;

final class FingerprintDismissClickListener implements View.OnClickListener {

    private FingerprintDialog dialog;

    FingerprintDismissClickListener(FingerprintDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
        AuthenticatedUserFlowData.getInstance().setFingerprintAuthSuccess(false);
        dialog.eventDispatcher.post(new FingerPrintScanFailureEvent(FingerPrintScanFailureEvent.STATUS_USER_CANCELLED));
    }
}

/*
 * Handles the confirming click on the card delete dialog opened from PaymentTrayDialog. Under the
 * OAUTH_LOGIN_WITH_FP auth type it publishes a SignInModalEvent carrying the tray's instrument
 * through ChallengeDataStore. Otherwise it posts an InitiateDeletePaymentInstrumentEvent on the
 * default EventBus.
 */
package com.pelvinex.checkout.widget;

import android.content.DialogInterface;

import com.pelvinex.checkout.event.SignInModalEvent;
import com.pelvinex.checkout.event.paymentinstrument.InitiateDeletePaymentInstrumentEvent;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.session.ChallengeDataStore;

import de.greenrobot.event.EventBus;

final class PaymentDeleteListener implements DialogInterface.OnClickListener {
    private PaymentTrayDialog tray;

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {

        // The auth type is read at click time from the shared singleton. Unlike the address path,
        // neither branch turns on the activity's progress loader.
        if (AuthenticatedUserFlowData.getInstance().getAuthType() == AuthenticatedUserFlowData.AuthType.OAUTH_LOGIN_WITH_FP) {
            final SignInModalEvent event = new SignInModalEvent(3);
            event.setSelectedPaymentInstrument(tray.paymentInstrument);
            ChallengeDataStore.getInstance().publish(event);
        } else {

            EventBus.getDefault().post(new InitiateDeletePaymentInstrumentEvent(tray.paymentInstrument));
        }
    }

    PaymentDeleteListener(final PaymentTrayDialog tray) {
        this.tray = tray;
    }
}

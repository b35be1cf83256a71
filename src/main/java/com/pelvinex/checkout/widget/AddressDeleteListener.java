/*
 * Handles the confirming click on the address delete dialog opened from PaymentTrayDialog. Under
 * the OAUTH_LOGIN_WITH_FP auth type it publishes a SignInModalEvent carrying the tray's address
 * through ChallengeDataStore. Otherwise it shows the activity's progress loader and posts an
 * AddressTrayDeleteEvent, with the tray's address and context, on the default EventBus.
 */
package com.pelvinex.checkout.widget;

import android.content.DialogInterface;

import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.event.SignInModalEvent;
import com.pelvinex.checkout.event.address.AddressTrayDeleteEvent;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.session.ChallengeDataStore;

import de.greenrobot.event.EventBus;

final class AddressDeleteListener implements DialogInterface.OnClickListener {
    private PaymentTrayDialog tray;

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {

        // The auth type is read from the shared flow singleton when the click happens, not when
        // the tray was built. A tray created before the type changed follows the new type.
        if (AuthenticatedUserFlowData.getInstance().getAuthType() == AuthenticatedUserFlowData.AuthType.OAUTH_LOGIN_WITH_FP) {
            final SignInModalEvent event = new SignInModalEvent(6);
            event.setSelectedAddress(tray.address);
            ChallengeDataStore.getInstance().publish(event);
        } else {
            VisaActivity.getInstance().setProgressBarLoaderVisibility(true);
            EventBus.getDefault().post(new AddressTrayDeleteEvent(tray.address, tray.context));
        }
    }

    AddressDeleteListener(final PaymentTrayDialog tray) {
        this.tray = tray;
    }
}

package com.pelvinex.checkout.event.address;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * A shipping address was added or edited during sign-up or for a shell account.
 */
public class AddShippingAddressOnboardingSuccessEvent extends VmeEvent {
}

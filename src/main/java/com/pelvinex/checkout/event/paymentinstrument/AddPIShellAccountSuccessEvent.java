package com.pelvinex.checkout.event.paymentinstrument;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * A card was added to a shell account.
 */
public class AddPIShellAccountSuccessEvent extends VmeEvent {
}

package com.pelvinex.checkout.event;

/**
 * An address was deleted.
 */
public class AddressDeleteSuccessEvent extends VmeEvent {
}

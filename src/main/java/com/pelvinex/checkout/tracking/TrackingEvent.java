package com.pelvinex.checkout.tracking;

/**
 * Steps of the add and edit card screens.
 */
public enum TrackingEvent {
    ADD_PAYMENT_VIEW, ADD_PAYMENT_LOAD, ADD_PAYMENT_DONE, ADD_PAYMENT_CANCEL,
    EDIT_PAYMENT_VIEW, EDIT_PAYMENT_LOAD, EDIT_PAYMENT_DONE, EDIT_PAYMENT_CANCEL
}

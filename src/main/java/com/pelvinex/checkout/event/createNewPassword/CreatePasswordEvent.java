package com.pelvinex.checkout.event.createNewPassword;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * Opens the create-password screen.
 */
public class CreatePasswordEvent extends VmeEvent {
}

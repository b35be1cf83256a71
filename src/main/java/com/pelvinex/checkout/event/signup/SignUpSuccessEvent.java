package com.pelvinex.checkout.event.signup;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * The account was created.
 */
public class SignUpSuccessEvent extends VmeEvent {
}

package com.pelvinex.checkout.event.signinsignup;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * Opens the sign-up screen.
 */
public class LaunchSignUpScreenEvent extends VmeEvent {
}

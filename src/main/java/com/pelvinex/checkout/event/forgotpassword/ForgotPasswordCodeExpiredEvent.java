package com.pelvinex.checkout.event.forgotpassword;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * The reset code has expired.
 */
public class ForgotPasswordCodeExpiredEvent extends VmeEvent {
}

package com.pelvinex.checkout.event.signup;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * Device profiling finished.
 */
public class ThmSuccessEvent extends VmeEvent {
}

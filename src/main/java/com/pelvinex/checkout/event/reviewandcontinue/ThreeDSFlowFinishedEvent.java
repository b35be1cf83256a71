package com.pelvinex.checkout.event.reviewandcontinue;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * The 3-D Secure pages are done.
 */
public class ThreeDSFlowFinishedEvent extends VmeEvent {
}

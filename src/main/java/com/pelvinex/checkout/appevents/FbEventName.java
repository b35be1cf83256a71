package com.pelvinex.checkout.appevents;

import com.pelvinex.checkout.analytics.event.EventType;

/**
 * App events of the review screen, logged by name unless the payment info disables them.
 */
public enum FbEventName implements EventType {
    PAY_CLICK, REVIEW_VIEW, REVIEW_RESUME
}

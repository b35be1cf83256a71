/*
 * Names a request's channel. MobileSdk is the only value, and RequestContext and
 * IntentCreateRequest use it.
 */
package com.pelvinex.checkout.model.api.dd;

public enum Channel {
    MobileSdk
}

package com.pelvinex.checkout.model.walletservices.external.common;

/**
 * The merchant's 3-D Secure settings, passed through with the intent.
 */
public class ThreeDSSetup {
}

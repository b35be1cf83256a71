package com.pelvinex.checkout.model.walletservices.internal.xo;

/**
 * A merchant that is not active yet or no longer. Any other status, or none, lets checkout start.
 */
public enum MerchantStatus {
	PENDING, INACTIVE
}

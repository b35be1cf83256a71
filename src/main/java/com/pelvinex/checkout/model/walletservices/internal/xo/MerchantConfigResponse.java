/*
 * Answers a merchant config lookup with the merchant's status and config, both read through
 * getters only; a status missing from the body stays null.
 */
package com.pelvinex.checkout.model.walletservices.internal.xo;

import com.pelvinex.checkout.model.walletservices.external.common.Response;
import com.pelvinex.checkout.model.walletservices.internal.common.MerchantConfig;

public class MerchantConfigResponse extends Response {

	private MerchantStatus merchantStatus;
	private MerchantConfig merchantConfig;

	public MerchantStatus getMerchantStatus() {
		return merchantStatus;
	}

	public MerchantConfig getMerchantConfig() {
		return merchantConfig;
	}
}

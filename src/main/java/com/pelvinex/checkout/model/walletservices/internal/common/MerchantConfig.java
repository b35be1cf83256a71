package com.pelvinex.checkout.model.walletservices.internal.common;

import com.pelvinex.checkout.model.walletservices.external.common.MerchantIntentConfig;

/**
 * The merchant's configuration as the service returns it: the constraints an intent carries, with
 * the merchant's banner and logo.
 */
public class MerchantConfig extends MerchantIntentConfig {

	private String bannerURL;
	private Logo logo;

	public String getBannerURL() {
		return bannerURL;
	}

	public Logo getLogo() {
		return logo;
	}

	/**
	 * The merchant's logo, with the name shown beside it.
	 */
	public static class Logo {

		private String displayName;

		public String getDisplayName() {
			return displayName;
		}
	}
}

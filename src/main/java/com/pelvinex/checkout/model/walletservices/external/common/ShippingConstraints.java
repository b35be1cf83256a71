package com.pelvinex.checkout.model.walletservices.external.common;

/**
 * Whether the merchant collects a shipping address, and the countries it ships to.
 */
public class ShippingConstraints {

	private boolean collectShipping;
	private ShippingRegions acceptedRegions;

	public void setCollectShipping(boolean collectShipping) {
		this.collectShipping = collectShipping;
	}

	public ShippingRegions getAcceptedRegions() {
		return acceptedRegions;
	}

	public void setAcceptedRegions(ShippingRegions acceptedRegions) {
		this.acceptedRegions = acceptedRegions;
	}
}

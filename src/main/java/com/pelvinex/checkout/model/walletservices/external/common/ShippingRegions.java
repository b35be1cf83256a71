package com.pelvinex.checkout.model.walletservices.external.common;

import java.util.ArrayList;
import java.util.List;

public class ShippingRegions {

	private List<ShippingRegion> region;

	/**
	 * Creates the list on first use, so this never returns null; callers add to it.
	 */
	public List<ShippingRegion> getRegion() {
		if (region == null) {
			region = new ArrayList<>();
		}
		return region;
	}
}

package com.pelvinex.checkout.model.walletservices.external.common;

/**
 * The countries whose billing addresses the merchant accepts.
 */
public class BillingConstraints {

	private BillingRegions acceptedRegions;

	public BillingRegions getAcceptedRegions() {
		return acceptedRegions;
	}

	public void setAcceptedRegions(BillingRegions acceptedRegions) {
		this.acceptedRegions = acceptedRegions;
	}

	/**
	 * True when no regions are listed, or when one has this country code, ignoring case.
	 */
	public boolean isCountrySupportedForBilling(String countryCode) {
		if (acceptedRegions == null || acceptedRegions.getRegion().isEmpty()) {
			return true;
		}
		for (BillingRegion region : acceptedRegions.getRegion()) {
			if (region.getCountryCode() != null && region.getCountryCode().equalsIgnoreCase(countryCode)) {
				return true;
			}
		}
		return false;
	}
}

/*
 * Mutable holder for a merchant's intent: payment, billing and shipping constraints, a data level,
 * 3-D Secure and tokenization setup, an external profile id, a display name and a logo resource
 * id. Each accessor pair reads or replaces one field, with no validation or copying. Object fields
 * are null and logoResourceId is 0 until they are set.
 */
package com.pelvinex.checkout.model.walletservices.external.common;

import com.pelvinex.checkout.model.walletservices.internal.common.TokenizationSetup;

/**
 * This is a class that holds Merchant intent data.
 *
 * It refers to the following classes:<br/>
 * {@link PaymentConstraints}<br/>
 * {@link BillingConstraints}<br/>
 * {@link ShippingConstraints}<br/>
 * {@link ThreeDSSetup}<br/>
 *
 */

public class MerchantIntentConfig {
	private static final long serialVersionUID = 66436L;

	private PaymentConstraints paymentConstraints;
	private BillingConstraints billingConstraints;
	private ShippingConstraints shippingConstraints;
	private DataLevel datalevel;
	private int logoResourceId;
	private String externalProfileId;
	private String displayName;
	private ThreeDSSetup threeDSSetup;
	/**
	 * tokenizationSetup is the only field typed from the internal package; the other types come
	 * from this package.
	 */
	private TokenizationSetup tokenizationSetup;

	public TokenizationSetup getTokenizationSetup() {
		return tokenizationSetup;
	}

	/**
	 * Stores the given reference as-is, so this config and the caller share one TokenizationSetup;
	 * null clears it.
	 */
	public void setTokenizationSetup(TokenizationSetup tokenizationSetup) {
		this.tokenizationSetup = tokenizationSetup;
	}

	public String getExternalProfileId() {
		return externalProfileId;
	}

	public void setExternalProfileId(String externalProfileId) {
		this.externalProfileId = externalProfileId;
	}

	public ThreeDSSetup getThreeDSSetup() {
		return threeDSSetup;
	}

	public void setThreeDSSetup(ThreeDSSetup threeDSSetup) {
		this.threeDSSetup = threeDSSetup;
	}

	public ShippingConstraints getShippingConstraints() {
		return this.shippingConstraints;
	}

	public void setShippingConstraints(ShippingConstraints shippingConstraints) {
		this.shippingConstraints = shippingConstraints;
	}

	public BillingConstraints getBillingConstraints() {
		return this.billingConstraints;
	}

	public void setBillingConstraints(BillingConstraints billingConstraints) {
		this.billingConstraints = billingConstraints;
	}

	public PaymentConstraints getPaymentConstraints() {
		return this.paymentConstraints;
	}

	public void setPaymentConstraints(PaymentConstraints paymentConstraints) {
		this.paymentConstraints = paymentConstraints;
	}

	public DataLevel getDatalevel() {
		return this.datalevel;
	}

	public void setDatalevel(DataLevel datalevel) {
		this.datalevel = datalevel;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Returns 0 when setLogoResourceId has never been called, since the field is a primitive int.
	 */
	public int getLogoResourceId() {
		return logoResourceId;
	}

	/**
	 * sets the logo id to a resource. The type is of int.
	 * @param logoResourceId the logo resource id
	 */

	public void setLogoResourceId(int logoResourceId) {
		this.logoResourceId = logoResourceId;
	}


}

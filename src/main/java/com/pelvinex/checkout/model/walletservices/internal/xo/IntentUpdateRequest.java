package com.pelvinex.checkout.model.walletservices.internal.xo;

/**
 * Sets the chosen card and shipping address on the intent, or returns the 3-D Secure result.
 */
public class IntentUpdateRequest {

	private String paymentInstrumentId;
	private String shippingAddressId;
	private boolean threeDSVerificationResponse;
	private String paResPayload;

	public void setPaymentInstrumentId(String paymentInstrumentId) {
		this.paymentInstrumentId = paymentInstrumentId;
	}

	public void setShippingAddressId(String shippingAddressId) {
		this.shippingAddressId = shippingAddressId;
	}

	public void setThreeDSVerificationResponse(boolean threeDSVerificationResponse) {
		this.threeDSVerificationResponse = threeDSVerificationResponse;
	}

	public void setPaResPayload(String paResPayload) {
		this.paResPayload = paResPayload;
	}
}

package com.pelvinex.checkout.model.walletservices.external.common;

/**
 * A card on the account, as the service returns it: only its last four digits, its billing
 * address, its art and whether the merchant accepts it. threeDSCheckFailed is set on the device
 * when 3-D Secure fails for it.
 */
public class PaymentInstrument extends MutablePaymentInstrument {

	private String id;
	private PaymentType paymentType;
	private String lastFourDigits;
	private String billingAddressId;
	private Address billingAddress;
	private CardArts cardArts;
	private VerificationStatus verificationStatus;
	private boolean accepted;
	private boolean expired;
	private boolean threeDSCheckFailed;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public PaymentType getPaymentType() {
		return paymentType;
	}

	public String getLastFourDigits() {
		return lastFourDigits;
	}

	public String getBillingAddressId() {
		return billingAddressId;
	}

	public Address getBillingAddress() {
		return billingAddress;
	}

	public CardArts getCardArts() {
		return cardArts;
	}

	public VerificationStatus getVerificationStatus() {
		return verificationStatus;
	}

	public boolean isAccepted() {
		return accepted;
	}

	public boolean isExpired() {
		return expired;
	}

	public boolean isThreeDSCheckFailed() {
		return threeDSCheckFailed;
	}

	public void setThreeDSCheckFailed(boolean threeDSCheckFailed) {
		this.threeDSCheckFailed = threeDSCheckFailed;
	}
}

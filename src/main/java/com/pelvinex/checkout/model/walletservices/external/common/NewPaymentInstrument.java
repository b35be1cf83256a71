package com.pelvinex.checkout.model.walletservices.external.common;

/**
 * A card as the user enters it, with its full number.
 */
public class NewPaymentInstrument extends MutablePaymentInstrument {

	private String accountNumber;
	private PaymentType paymentType;

	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public PaymentType getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(PaymentType paymentType) {
		this.paymentType = paymentType;
	}
}

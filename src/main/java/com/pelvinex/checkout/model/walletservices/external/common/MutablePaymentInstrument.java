/*
 * Holds the card fields a user may edit: nickname, name on card, expiry, CVV and the default flag.
 * NewPaymentInstrument adds the number and brand, and PaymentInstrument adds the id, last digits,
 * art and flags.
 */
package com.pelvinex.checkout.model.walletservices.external.common;

/**
 * The parts of a card the user may change.
 */
public class MutablePaymentInstrument {

	private String nickName;
	private String nameOnCard;
	private ExpirationDate expirationDate;
	private String cvv;
	/**
	 * Boxed so it can be null. Unboxing it in a condition throws NullPointerException when null;
	 * Boolean.TRUE.equals avoids that.
	 */
	private Boolean isDefault;

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getNameOnCard() {
		return nameOnCard;
	}

	public void setNameOnCard(String nameOnCard) {
		this.nameOnCard = nameOnCard;
	}

	public ExpirationDate getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(ExpirationDate expirationDate) {
		this.expirationDate = expirationDate;
	}

	public String getCvv() {
		return cvv;
	}

	public void setCvv(String cvv) {
		this.cvv = cvv;
	}

	/**
	 * Null when the service did not say.
	 */
	public Boolean isDefault() {
		return isDefault;
	}

	public void setDefault(Boolean isDefault) {
		this.isDefault = isDefault;
	}
}

/*
 * Names a card by brand text and a CardType. PaymentConstraints.isCardBrandSupportedByMerchant
 * matches cardBrand against the merchant's list, ignoring case.
 */
package com.pelvinex.checkout.model.walletservices.external.common;

/**
 * A card's brand (such as "VISA") and kind.
 */
public class PaymentType {

	private String cardBrand;
	private CardType cardType;

	public String getCardBrand() {
		return cardBrand;
	}

	public void setCardBrand(String cardBrand) {
		this.cardBrand = cardBrand;
	}

	public CardType getCardType() {
		return cardType;
	}

	public void setCardType(CardType cardType) {
		this.cardType = cardType;
	}
}

/*
 * A card's kind inside PaymentType; CREDIT is the only value defined.
 */
package com.pelvinex.checkout.model.walletservices.external.common;

public enum CardType {
	CREDIT
}

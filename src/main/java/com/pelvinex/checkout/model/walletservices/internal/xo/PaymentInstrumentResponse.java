/*
 * Response body holding the one card the service returned after a save, next to Response's common
 * fields.
 */
package com.pelvinex.checkout.model.walletservices.internal.xo;

import com.pelvinex.checkout.model.walletservices.external.common.PaymentInstrument;
import com.pelvinex.checkout.model.walletservices.external.common.Response;

/**
 * The card as saved.
 */
public class PaymentInstrumentResponse extends Response {

	private PaymentInstrument paymentInstrument;

	public PaymentInstrument getPaymentInstrument() {
		return paymentInstrument;
	}
}

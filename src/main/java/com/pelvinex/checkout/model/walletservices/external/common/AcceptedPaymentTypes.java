package com.pelvinex.checkout.model.walletservices.external.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The card brands a merchant accepts.
 */
public class AcceptedPaymentTypes {

	private List<PaymentType> paymentType;

	/**
	 * Creates the list on first use, so this never returns null; callers add to it.
	 */
	public List<PaymentType> getPaymentType() {
		if (paymentType == null) {
			paymentType = new ArrayList<>();
		}
		return paymentType;
	}
}

package com.pelvinex.checkout.model.walletservices.external.common;

/**
 * What the merchant takes as payment: brands, currency and Canadian Visa Debit.
 */
public class PaymentConstraints {

	private AcceptedPaymentTypes paymentTypes;
	private String paymentCurrency;
	private boolean acceptCanadianVISADebit;

	public AcceptedPaymentTypes getPaymentTypes() {
		return paymentTypes;
	}

	public void setPaymentTypes(AcceptedPaymentTypes paymentTypes) {
		this.paymentTypes = paymentTypes;
	}

	public void setPaymentCurrency(String paymentCurrency) {
		this.paymentCurrency = paymentCurrency;
	}

	public void setAcceptCanadianVISADebit(boolean acceptCanadianVISADebit) {
		this.acceptCanadianVISADebit = acceptCanadianVISADebit;
	}

	/**
	 * True when the brand, such as "VISA", is among the accepted types, ignoring case.
	 */
	public boolean isCardBrandSupportedByMerchant(String cardBrand) {
		if (paymentTypes != null) {
			for (PaymentType type : paymentTypes.getPaymentType()) {
				if (type.getCardBrand() != null && type.getCardBrand().equalsIgnoreCase(cardBrand)) {
					return true;
				}
			}
		}
		return false;
	}
}

package com.pelvinex.checkout.event;

import com.pelvinex.checkout.model.walletservices.external.common.Address;
import com.pelvinex.checkout.model.walletservices.external.common.PaymentInstrument;

/**
 * Event class representing a sign-in modal event.
 */
public class SignInModalEvent extends VmeEvent {

	/**
	 * Fixed at construction. Any int is accepted.
	 */
	private final int mEventType;

	/**
	 * Both selections stay null unless their setters are called, so consumers must handle null.
	 */
	private PaymentInstrument mSelectedPaymentInstrument;
	private Address mSelectedAddress;
	
	/**
	 * Constructor
	 * 
	 * @param eventType
	 *            The type of this event.
	 */
	public SignInModalEvent(int eventType) {
		this.mEventType = eventType;
	}

	/**
	 * @return The type of this event.
	 */
	public int getEventType() {
		return mEventType;
	}

	/**
	 * Returns the selected {@link PaymentInstrument}.
	 */
	public PaymentInstrument getSelectedPaymentInstrument() {
		return mSelectedPaymentInstrument;
	}

	public void setSelectedPaymentInstrument(
			PaymentInstrument selectedCreditCard) {
		this.mSelectedPaymentInstrument = selectedCreditCard;
	}

	/**
	 * Returns the selected {@link Address}.
	 */
	public Address getSelectedAddress() {
		return mSelectedAddress;
	}

	public void setSelectedAddress(Address mSelectedAddress) {
		this.mSelectedAddress = mSelectedAddress;
	}

}

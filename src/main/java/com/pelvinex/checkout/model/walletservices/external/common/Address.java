package com.pelvinex.checkout.model.walletservices.external.common;

/**
 * An address on the account, with the id the service gave it. accepted is false when the
 * merchant does not ship to or bill in its country.
 */
public class Address extends NewAddress {

	private String id;
	private boolean accepted;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isAccepted() {
		return accepted;
	}
}

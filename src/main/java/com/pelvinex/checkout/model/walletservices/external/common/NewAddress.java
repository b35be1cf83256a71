/*
 * Holds an address: person name, three street lines, city, state or province code, postal code,
 * country code and phone, plus a default flag, a verification status and an override marker.
 * Address extends it with the service's id and accepted flag, and SuggestedAddress adds the list
 * of changed fields. AddressCreateRequest sends it. The override can only be set from here.
 */
package com.pelvinex.checkout.model.walletservices.external.common;

/**
 * An address as the user enters it, before the service gives it an id.
 */
public class NewAddress {

	private String personName;
	private String line1;
	private String line2;
	private String line3;
	private String city;
	private String stateProvinceCode;
	private String postalCode;
	private String countryCode;
	private String phone;
	/**
	 * Boxed, so null is possible. Test it with Boolean.TRUE.equals rather than unboxing, which
	 * throws on null.
	 */
	private Boolean isDefault;
	/**
	 * VERIFIED, NOT_VERIFIED or CONSUMER_OVERRIDE; null until set.
	 */
	private VerificationStatus verificationStatus;
	/**
	 * Separate from verificationStatus and can only hold CONSUMER_OVERRIDE or null.
	 */
	private AddressVerificationStatusOverride addressVerificationStatusOverride;

	public String getPersonName() {
		return personName;
	}

	public void setPersonName(String personName) {
		this.personName = personName;
	}

	public String getLine1() {
		return line1;
	}

	public void setLine1(String line1) {
		this.line1 = line1;
	}

	public String getLine2() {
		return line2;
	}

	public void setLine2(String line2) {
		this.line2 = line2;
	}

	public String getLine3() {
		return line3;
	}

	public void setLine3(String line3) {
		this.line3 = line3;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getStateProvinceCode() {
		return stateProvinceCode;
	}

	public void setStateProvinceCode(String stateProvinceCode) {
		this.stateProvinceCode = stateProvinceCode;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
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

	public VerificationStatus getVerificationStatus() {
		return verificationStatus;
	}

	public void setVerificationStatus(VerificationStatus verificationStatus) {
		this.verificationStatus = verificationStatus;
	}

	/**
	 * Set when the user keeps the address as entered although the service could not verify it.
	 */
	public void setAddressVerificationStatusOverride(AddressVerificationStatusOverride addressVerificationStatusOverride) {
		this.addressVerificationStatusOverride = addressVerificationStatusOverride;
	}
}

package com.pelvinex.checkout;

/**
 * An address the caller already knows for the user, handed in through VisaUserInfo. The checkout
 * normalizes the codes (upper case) when the payment info is validated.
 */
public class VisaUserAddress {

    private String personName;
    private String line1;
    private String line2;
    private String city;
    private String stateProvinceCode;
    private String postalCode;
    private String twoCharacterCountryCode;
    private String phone;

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

    public String getTwoCharacterCountryCode() {
        return twoCharacterCountryCode;
    }

    public void setTwoCharacterCountryCode(String twoCharacterCountryCode) {
        this.twoCharacterCountryCode = twoCharacterCountryCode;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}

package com.pelvinex.checkout;

/**
 * What the caller knows of its user: the addresses offered when the user has none stored yet.
 */
public class VisaUserInfo {

    private VisaUserAddress shippingAddress;
    private VisaUserAddress billingAddress;

    public VisaUserAddress getShippingAddress() {
        return shippingAddress;
    }

    public void setShippingAddress(VisaUserAddress shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    public VisaUserAddress getBillingAddress() {
        return billingAddress;
    }

    public void setBillingAddress(VisaUserAddress billingAddress) {
        this.billingAddress = billingAddress;
    }
}

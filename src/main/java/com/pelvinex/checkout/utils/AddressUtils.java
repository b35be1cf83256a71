package com.pelvinex.checkout.utils;

import com.pelvinex.checkout.model.walletservices.external.common.NewAddress;

/**
 * Copies addresses (those the caller handed in, a chosen suggestion) into the service's plain form.
 */
public final class AddressUtils {

    private AddressUtils() {
    }

    /**
     * A plain copy in the service's form, with the default flag and the verification status (an
     * address handed in by the caller has neither).
     */
    public static NewAddress toNewAddress(NewAddress address) {
        NewAddress newAddress = new NewAddress();
        newAddress.setPersonName(address.getPersonName());
        newAddress.setLine1(address.getLine1());
        newAddress.setLine2(address.getLine2());
        newAddress.setLine3(address.getLine3());
        newAddress.setCity(address.getCity());
        newAddress.setStateProvinceCode(address.getStateProvinceCode());
        newAddress.setPostalCode(address.getPostalCode());
        newAddress.setCountryCode(address.getCountryCode());
        newAddress.setPhone(address.getPhone());
        newAddress.setDefault(address.isDefault());
        newAddress.setVerificationStatus(address.getVerificationStatus());
        return newAddress;
    }
}

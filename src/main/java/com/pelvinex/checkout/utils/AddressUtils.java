package com.pelvinex.checkout.utils;

import com.pelvinex.checkout.VisaUserAddress;
import com.pelvinex.checkout.model.walletservices.external.common.NewAddress;

/**
 * Turns addresses the caller handed in into the service's form.
 */
public final class AddressUtils {

    private AddressUtils() {
    }

    public static NewAddress toNewAddress(VisaUserAddress address) {
        NewAddress newAddress = new NewAddress();
        newAddress.setPersonName(address.getPersonName());
        newAddress.setLine1(address.getLine1());
        newAddress.setLine2(address.getLine2());
        newAddress.setCity(address.getCity());
        newAddress.setStateProvinceCode(address.getStateProvinceCode());
        newAddress.setPostalCode(address.getPostalCode());
        newAddress.setCountryCode(address.getTwoCharacterCountryCode());
        newAddress.setPhone(address.getPhone());
        return newAddress;
    }
}

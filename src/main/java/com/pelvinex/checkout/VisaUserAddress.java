package com.pelvinex.checkout;

import com.pelvinex.checkout.model.walletservices.external.common.NewAddress;

/**
 * An address the caller already knows for the user, handed in through VisaUserInfo: a NewAddress
 * whose country code the caller names the two-character one. The checkout normalizes the codes
 * (upper case) when the payment info is validated.
 */
public class VisaUserAddress extends NewAddress {

    public String getTwoCharacterCountryCode() {
        return getCountryCode();
    }

    public void setTwoCharacterCountryCode(String twoCharacterCountryCode) {
        setCountryCode(twoCharacterCountryCode);
    }
}

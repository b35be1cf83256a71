package com.pelvinex.checkout.model;

import java.util.List;

/**
 * The service's suggestions for an address it could not verify; the first is offered.
 */
public class SuggestedAddresses {

    private List<SuggestedAddress> addresses;

    public List<SuggestedAddress> getAddresses() {
        return addresses;
    }
}

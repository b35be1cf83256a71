package com.pelvinex.checkout.model;

import com.pelvinex.checkout.model.walletservices.external.common.NewAddress;

/**
 * An address the service suggests instead of the one entered; changed names the fields it
 * altered.
 */
public class SuggestedAddress extends NewAddress {

    private String[] changed;

    public String[] getChanged() {
        return changed;
    }

    public void setChanged(String[] changed) {
        this.changed = changed;
    }
}

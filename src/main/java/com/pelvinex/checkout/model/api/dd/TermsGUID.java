package com.pelvinex.checkout.model.api.dd;

/**
 * Names terms and conditions the user accepted.
 */
public class TermsGUID {

    private String guid;

    public void setGuid(String guid) {
        this.guid = guid;
    }
}

package com.pelvinex.checkout.model;

/**
 * A failed call, by its HTTP status.
 */
public class FailureResponse {

    private int status;

    public int getStatus() {
        return status;
    }
}

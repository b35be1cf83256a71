package com.pelvinex.checkout.model.api.dd;

/**
 * A terms and conditions entry the user must accept.
 */
public class TCEntry {
}

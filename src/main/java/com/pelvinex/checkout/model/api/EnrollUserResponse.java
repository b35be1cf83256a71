package com.pelvinex.checkout.model.api;

/**
 * The created account.
 */
public class EnrollUserResponse {
}

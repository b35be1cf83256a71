package com.pelvinex.checkout.model.api;

/**
 * Signs a user in.
 */
public class LoginRequest {
}

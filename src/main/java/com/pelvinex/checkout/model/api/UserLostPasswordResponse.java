package com.pelvinex.checkout.model.api;

/**
 * Confirms the reset code was sent.
 */
public class UserLostPasswordResponse {
}

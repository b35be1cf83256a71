package com.pelvinex.checkout.model;

/**
 * Looks up whether a username has an account.
 */
public class UserNameLookUpRequest {
}

package com.pelvinex.checkout.model;

/**
 * The result of a username look-up.
 */
public class UserNameLookUpResponse {
}

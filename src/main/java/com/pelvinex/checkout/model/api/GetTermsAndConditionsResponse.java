package com.pelvinex.checkout.model.api;

/**
 * The terms and conditions for a country and language.
 */
public class GetTermsAndConditionsResponse {
}

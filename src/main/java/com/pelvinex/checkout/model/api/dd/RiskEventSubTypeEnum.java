package com.pelvinex.checkout.model.api.dd;

/**
 * The forgot-password step being checked.
 */
public enum RiskEventSubTypeEnum {
    Password, Verify
}

/*
 * The sub-context for RequestContext; MOBILE_SDK is its only value.
 */
package com.pelvinex.checkout.model.api.dd;

public enum SubContextTypeEnum {
    MOBILE_SDK
}

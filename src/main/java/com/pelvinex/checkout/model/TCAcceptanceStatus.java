package com.pelvinex.checkout.model;

/**
 * Whether the updated terms were accepted.
 */
public enum TCAcceptanceStatus {
}

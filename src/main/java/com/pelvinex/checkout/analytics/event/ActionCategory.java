/*
 * ActionEvent.setCategory lower-cases these, so MAIN is reported as "main".
 */
package com.pelvinex.checkout.analytics.event;

public enum ActionCategory {
    MAIN, OTHER
}

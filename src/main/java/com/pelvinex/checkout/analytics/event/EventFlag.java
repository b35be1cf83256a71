/*
 * FlowEvent.setFlag sends the constant's name under "flag", so SET reports "SET".
 */
package com.pelvinex.checkout.analytics.event;

public enum EventFlag {
    SET
}

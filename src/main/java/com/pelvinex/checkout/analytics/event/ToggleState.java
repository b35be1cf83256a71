/*
 * ToggleEvent.setState writes the name as the label: "ON" or "OFF".
 */
package com.pelvinex.checkout.analytics.event;

public enum ToggleState {
    ON, OFF
}

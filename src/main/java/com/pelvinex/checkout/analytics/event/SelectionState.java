/*
 * SelectionEvent.setState uses the name unchanged as the action: "SELECTED" or "NONE".
 */
package com.pelvinex.checkout.analytics.event;

public enum SelectionState {
    SELECTED, NONE
}

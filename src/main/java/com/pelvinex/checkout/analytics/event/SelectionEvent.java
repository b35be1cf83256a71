package com.pelvinex.checkout.analytics.event;

/**
 * Whether a flow is selected; the label names it.
 */
public class SelectionEvent extends FlowEvent {

    public SelectionEvent(byte value) {
        super("selection", null);
        setValue(value);
    }

    public SelectionEvent setState(SelectionState state) {
        setAction(state.name());
        return this;
    }
}

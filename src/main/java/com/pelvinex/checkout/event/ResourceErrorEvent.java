package com.pelvinex.checkout.event;

/**
 * An error shown from a string resource. Subscribers take the concrete events, never this one.
 */
public abstract class ResourceErrorEvent extends VmeEvent {

	private final int resourceId;

	protected ResourceErrorEvent(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}
}

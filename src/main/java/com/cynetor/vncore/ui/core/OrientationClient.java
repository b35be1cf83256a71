/*
 * Lets a component report whether it wants to be shown full screen.
 */
package com.cynetor.vncore.ui.core;

public interface OrientationClient {
	
	public boolean getWantsFullScreen();

}

package com.cynetor.vncore.ui.core;

// Orientation
public interface UIOrientationEnabler {
	
	// void setter w/void result
	public void uiEnableOrientation(boolean enabled);
	
	// boolean getter
	public boolean uiEnableOrientation();	
}

package com.cynetor.vncore.ui.core;

// Touch
public interface UITouchEnabler {
	
	// void setter w/void result
	public void uiEnableTouch(boolean enabled);
	
	// boolean getter
	public boolean uiEnableTouch();	
}

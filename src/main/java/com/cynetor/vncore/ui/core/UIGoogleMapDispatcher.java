/*
 * Gives callers the Google Maps MapView that the implementer holds.
 */
package com.cynetor.vncore.ui.core;

import com.google.android.gms.maps.MapView;

public interface UIGoogleMapDispatcher { 

	public MapView getGoogleMapView();
}

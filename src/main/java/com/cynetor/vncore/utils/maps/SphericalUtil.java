package com.cynetor.vncore.utils.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Distances and bearings on a spherical earth (mean radius 6371009 m).
 */
public class SphericalUtil
{
	static final double EARTH_RADIUS = 6371009;

	/**
	 * Great-circle distance in meters (haversine).
	 */
	public static double computeDistanceBetween(LatLng from, LatLng to)
	{
		return computeAngleBetween(from, to) * EARTH_RADIUS;
	}

	/**
	 * Central angle between the two points, in radians.
	 */
	static double computeAngleBetween(LatLng from, LatLng to)
	{
		double lat1 = Math.toRadians(from.latitude), lat2 = Math.toRadians(to.latitude);
		double dLat = lat2 - lat1, dLng = Math.toRadians(to.longitude - from.longitude);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/**
	 * Initial great-circle bearing from one point to another, in radians clockwise from north.
	 */
	static double computeBearing(LatLng from, LatLng to)
	{
		double lat1 = Math.toRadians(from.latitude), lat2 = Math.toRadians(to.latitude);
		double dLng = Math.toRadians(to.longitude - from.longitude);
		return Math.atan2(Math.sin(dLng) * Math.cos(lat2), Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng));
	}
}

package com.cynetor.vncore.utils.maps;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Encoded polylines and point-on-path tests.
 */
public class PolyUtil
{
	/**
	 * Appends the points of an encoded polyline (5 decimal places, zig-zag 5-bit chunks offset by
	 * 63) to the list.
	 */
	public static void decode(List<LatLng> path, String encodedPath)
	{
		int index = 0, lat = 0, lng = 0;
		int len = encodedPath.length();
		while (index < len) {
			int[] delta = new int[2];
			for (int k = 0; k < 2 && index < len; k++) {
				int result = 0, shift = 0, b;
				do {
					b = encodedPath.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20 && index < len);
				delta[k] = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
			}
			lat += delta[0];
			lng += delta[1];
			path.add(new LatLng(lat * 1e-5, lng * 1e-5));
		}
	}

	/**
	 * Index of the first segment (its start point) that passes within tolerance meters of the
	 * location, or -1. Segments are great-circle arcs when geodesic, rhumb lines otherwise. A
	 * one-point path is tested against that point.
	 */
	public static int getLocationPathIndex(LatLng location, List<LatLng> path, boolean geodesic, double tolerance)
	{
		int size = path != null ? path.size() : 0;
		if (location == null || size == 0)
			return -1;
		if (size == 1)
			return SphericalUtil.computeDistanceBetween(location, path.get(0)) <= tolerance ? 0 : -1;
		for (int i = 0; i < size - 1; i++) {
			LatLng a = path.get(i), b = path.get(i + 1);
			double distance = geodesic ? distanceToArc(location, a, b) : distanceToRhumb(location, a, b);
			if (distance <= tolerance)
				return i;
		}
		return -1;
	}

	private static double distanceToArc(LatLng p, LatLng a, LatLng b)
	{
		double ab = SphericalUtil.computeBearing(a, b);
		if (SphericalUtil.computeAngleBetween(a, b) == 0 || Math.cos(SphericalUtil.computeBearing(a, p) - ab) <= 0)
			return SphericalUtil.computeDistanceBetween(a, p);
		if (Math.cos(SphericalUtil.computeBearing(b, p) - SphericalUtil.computeBearing(b, a)) <= 0)
			return SphericalUtil.computeDistanceBetween(b, p);
		double crossTrack = Math.asin(Math.sin(SphericalUtil.computeAngleBetween(a, p)) * Math.sin(SphericalUtil.computeBearing(a, p) - ab));
		return Math.abs(crossTrack) * SphericalUtil.EARTH_RADIUS;
	}

	private static double distanceToRhumb(LatLng p, LatLng a, LatLng b)
	{
		// Rhumb lines are straight in Mercator coordinates: find the closest point there.
		double ax = Math.toRadians(a.longitude), ay = mercatorY(a.latitude);
		double bx = ax + wrap(Math.toRadians(b.longitude) - ax), by = mercatorY(b.latitude);
		double px = ax + wrap(Math.toRadians(p.longitude) - ax), py = mercatorY(p.latitude);
		double dx = bx - ax, dy = by - ay, len2 = dx * dx + dy * dy;
		double t = len2 > 0 ? Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / len2)) : 0;
		double lat = Math.toDegrees(2 * Math.atan(Math.exp(ay + t * dy)) - Math.PI / 2);
		return SphericalUtil.computeDistanceBetween(p, new LatLng(lat, Math.toDegrees(ax + t * dx)));
	}

	private static double mercatorY(double latitude)
	{
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
	}

	private static double wrap(double radians)
	{
		return radians - 2 * Math.PI * Math.floor((radians + Math.PI) / (2 * Math.PI));
	}
}

/*
 * Turns an encoded polyline string into a list of LatLng points. Each point is stored as latitude
 * and longitude deltas from the previous point, read as variable-length integers and then scaled
 * down by the precision.
 */
package com.evnetra.drivin.app.utils;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Decoder for Google and OSRM Map Polyline formats
 */
public class PolylineDecoder {

	private static final double OSRM_PRECISION = 1E6;
	private static final double DEFAULT_PRECISION = 1E5;


	/**
	 * The one-argument form uses OSRM's six decimal places, not the five of DEFAULT_PRECISION.
	 */
	public List<LatLng> decode(final String encodedPath){
		return decode(encodedPath, OSRM_PRECISION);
	}

	public List<LatLng> decode(final String encodedPath, double precision) {
		int len = encodedPath.length();
		final List<LatLng> path = new ArrayList<LatLng>();
		int index = 0;
		int lat = 0;
		int lng = 0;

		while (index < len) {
			int result = 0;
			int shift = 0;
			int b;
			// Each character minus 63 carries 5 data bits, least significant first, and a value of
			// 0x20 or more means another chunk follows. A string that ends in the middle of a
			// number makes charAt throw.
			do {
				b = encodedPath.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			// The low bit holds the sign, so 4 decodes to 2 and 3 decodes to -2.
			int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
			lat += dlat;

			shift = 0;
			result = 0;
			do {
				b = encodedPath.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
			lng += dlng;

			double ndlat = lat;
			double ndlng = lng;
			LatLng p = new LatLng(ndlat / precision, ndlng / precision);
			path.add(p);
		}
		return path;
	}
}

// Stand-in for the route-drawing helper library's RouteUtils: asks no directions service; it
// lays a straight line from the start to the end point on the map stand-in.
package com.bappi.utility.route;

import android.app.Activity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

public final class RouteUtils {

	private RouteUtils() {
	}

	public static void showRoute(GoogleMap map, Activity activity, LatLng from, LatLng to) {
		map.addPolyline(new PolylineOptions().add(from, to));
	}
}

// Stand-in for Google Maps Android API v2's CameraUpdate: a camera move that the GoogleMap
// stand-in applies to its CameraPosition.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	static final float MIN_ZOOM = 0;
	static final float MAX_ZOOM = 21;
	/** Width in dp of the whole world at zoom 0 (Web Mercator tiles). */
	private static final double WORLD_DP = 256;

	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}

	/**
	 * The camera after this move. target null or zoom NaN keep the current value. Bounds are
	 * centred and, when the map has a size, zoomed so that they fit inside the padding.
	 */
	CameraPosition apply(CameraPosition current, int width, int height, float density) {
		LatLng newTarget = target != null ? target : current.target;
		float newZoom = Float.isNaN(zoom) ? current.zoom : zoom;
		if (bounds != null) {
			double west = x(bounds.southwest.longitude);
			double east = x(bounds.northeast.longitude);
			double north = y(bounds.northeast.latitude);
			double south = y(bounds.southwest.latitude);
			newTarget = new LatLng(latitude((north + south) / 2), (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
			double w = width - 2 * padding;
			double h = height - 2 * padding;
			// When the map has no size yet, the bounds are only centred. Google Maps instead fails
			// a newLatLngBounds move made before layout.
			if (w > 0 && h > 0) {
				double worldPx = WORLD_DP * density;
				double scale = Math.min(w / ((east - west) * worldPx), h / ((south - north) * worldPx));
				// scale is infinite for a single point: the closest zoom is taken
				newZoom = (float) (Math.log(scale) / Math.log(2));
			}
		}
		newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
		return new CameraPosition(newTarget, newZoom);
	}

	/** Longitude as a fraction of the world's width, 0 at -180. */
	private static double x(double longitude) {
		return (longitude + 180) / 360;
	}

	/** Latitude as a fraction of the world's height (Mercator), 0 at the top. */
	private static double y(double latitude) {
		double lat = Math.toRadians(Math.max(-85, Math.min(85, latitude)));
		return 0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
	}

	private static double latitude(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
	}
}

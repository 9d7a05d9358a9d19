// Stand-in for Google Maps Android API v2's Marker: one pin kept by the map stand-in; drawn
// nowhere. Two markers are equal only when they are the same object.
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;
	private final BitmapDescriptor icon;

	public Marker(MarkerOptions options) {
		this.position = options.position;
		this.icon = options.icon;
	}

	public LatLng getPosition() {
		return position;
	}
}

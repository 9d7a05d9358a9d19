// Stand-in for Google Maps Android API v2's UiSettings: keeps the settings; shows no controls.
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean zoomControlsEnabled;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}

// Stand-in for Google Maps Android API v2's SupportMapFragment: a support-v4 Fragment whose view
// is a plain empty View and whose GoogleMap stand-in keeps what the app sets on it.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(inflater.getContext());
		// a plain map-coloured area where the map would be drawn
		view.setBackgroundColor(0xFFE5E3DF);
		getMap().setView(view);
		return view;
	}

	public GoogleMap getMap() {
		if (map == null) {
			map = new GoogleMap();
		}
		return map;
	}
}

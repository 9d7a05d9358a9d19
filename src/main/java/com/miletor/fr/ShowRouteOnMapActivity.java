/*
 * Shows a source and a destination point, read from the launching Intent, on a Google map with one
 * pin each, and passes both points with the map to RouteUtils.showRoute. All setup happens in
 * onCreate. The camera first centres on the destination, then moves again to frame both points
 * once the map reports it has loaded. Tapping a marker shows a toast naming its end, and onDestroy
 * removes the map fragment.
 */
package com.miletor.fr;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import com.bappi.utility.route.RouteUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class ShowRouteOnMapActivity extends FragmentActivity {
	
	/**
	 * Zoom for the first camera move only, made before the map has loaded and both points can be
	 * framed.
	 */
	private static final int DEFAULT_ZOOM_LEVEL = 15;
	private GoogleMap mMap;
	private double latitude;
	private double longitude;
	/**
	 * The *_2 extras hold the source, and the unsuffixed latitude and longitude hold the
	 * destination.
	 */
	private double latitudeSource;
	private double longitudeSource;
	private SupportMapFragment supportMapFragment;
	private Marker sMarker;
	private Marker dMarker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.rd_show_route_on_map);
			supportMapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
			mMap = supportMapFragment.getMap();
            if(mMap != null){
    			mMap.getUiSettings().setZoomControlsEnabled(true);
    			
    			// Both markers use the same pin icon, so the toast is the only way to tell them
    			// apart. Returning true consumes the click, so the map's default marker handling
    			// does not run.
    			mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
    				@Override
    				public boolean onMarkerClick(Marker marker) {
    					if( marker != null){
    						if(marker.equals(sMarker)){
    							Toast.makeText(ShowRouteOnMapActivity.this, getString(R.string.source),Toast.LENGTH_LONG).show();
    						}
    						else if(marker.equals(dMarker)){
    							Toast.makeText(ShowRouteOnMapActivity.this, getString(R.string.destination),Toast.LENGTH_LONG).show();
    						}
    					}
    					return true;
    				}
    			});
            }
            // A missing extra defaults to 0, which puts that point at latitude 0, longitude 0
            // instead of failing.
            latitude = getIntent().getDoubleExtra("KEY_LATITUDE", 0);
			longitude = getIntent().getDoubleExtra("KEY_LONGITUDE", 0);
			latitudeSource = getIntent().getDoubleExtra("KEY_LATITUDE_2", 0);
			longitudeSource = getIntent().getDoubleExtra("KEY_LONGITUDE_2", 0);
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude),DEFAULT_ZOOM_LEVEL));
			Log.i("DREG","latitude="+latitude+",longitude="+longitude+
						",latitudeSource="+latitudeSource+",longitudeSource="+longitudeSource);
			LatLng sLatLng = new LatLng(latitudeSource, longitudeSource);
			LatLng dLatLng = new LatLng(latitude, longitude);
			
			MarkerOptions markerOptions = new MarkerOptions();
		    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.pin)));
			markerOptions.position(sLatLng);
			sMarker = mMap.addMarker(markerOptions);
			
			markerOptions = new MarkerOptions();
		    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.pin)));
			markerOptions.position(dLatLng);
			dMarker = mMap.addMarker(markerOptions);

			RouteUtils.showRoute(mMap, this, sLatLng, dLatLng);
			
			// A bounds-based camera move needs the map to have a size, which is why framing both
			// points waits for onMapLoaded. The 50 is padding in pixels around the box.
			mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
				
				@Override
				public void onMapLoaded() {
					try{
						LatLngBounds.Builder builder = new LatLngBounds.Builder();
						builder.include(sLatLng);
						builder.include(dLatLng);

						mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			// One catch covers all of setup, so a failure part-way leaves the activity showing
			// whatever was added before it.
			e.printStackTrace();
		}
	}
	@Override
	protected void onDestroy() {
		// The map fragment is removed in its own transaction before teardown. An error here is
		// printed and super.onDestroy still runs.
		try{
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.remove(supportMapFragment);
			fragmentTransaction.commit();
		}catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
}

/*
 * Lets the user choose a point by panning a map: the camera centre is the chosen location. The
 * constructor sets up the coordinate format, the title size, the map and the starting camera, then
 * wires two buttons. adjustFileds is where the camera target is copied into latitude and
 * longitude, shown in the title and marked; camera moves, location fixes and onResume all call it.
 * The map button sends those fields to another activity as extras, and the list button pushes a
 * list controller onto the tab stack. onBackPressed turns off location and removes the map
 * fragment before the default back handling.
 */
package com.miletor.viewcontrollers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.fr.R;
import com.miletor.fr.ShowPlacesOnMapActivity;
import com.miletor.utils.Constants;
import com.miletor.utils.DialogUtils;
import com.miletor.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ChooseLocationOnMapViewController extends AbstractViewController {

	/**
	 * Zoom used by every camera move in this class.
	 */
	private static final int			DEFAULT_ZOOM_LEVEL	= 15;
	private BitmapDescriptor			centreMarker		= null;
	private GoogleMap					mMap;
	private TextView					titleTextView;
	private float						textSize1;
	private NumberFormat				format;
	private SharedPreferences			sharedPreferences;
	private SupportMapFragment			supportMapFragment;
	/**
	 * Both start as NaN and stay NaN when no map is available, which the list button checks for.
	 */
	private double						latitude, longitude;
	private boolean						hasLocation;

	public ChooseLocationOnMapViewController(AbstractTabRootManager tabRootManager, Bundle bundle) {
		super(tabRootManager, R.layout.rd_choose_location_on_map);
		try {
			// Pads to exactly three integer and six fraction digits in the default locale, e.g.
			// 48.8566 becomes "048.856600".
			format = DecimalFormat.getInstance();
			format.setMinimumFractionDigits(6);
			format.setMaximumFractionDigits(6);
			format.setMaximumIntegerDigits(3);
			format.setMinimumIntegerDigits(3);
			sharedPreferences = getSharedPreferences();
			textSize1 = getResources().getDimensionPixelSize(R.dimen.text_size_1);
			// Title size is the base pixel size times the stored factor, e.g. 40 px × 1.2 = 48 px.
			float otherTextFactor = sharedPreferences.getFloat("KEY_FONT_FACTOR_OTHETRS", Constants.DEFAULT_FONT_FACTOR_OTHETRS);
			titleTextView = (TextView) findViewById(R.id.title_text_view);
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize1 * otherTextFactor);
			latitude = Double.NaN;
			longitude = Double.NaN;
			supportMapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
			// When this returns null, all the map setup below is skipped.
			mMap = supportMapFragment.getMap();
			if (mMap != null) {
				mMap.getUiSettings().setZoomControlsEnabled(true);
				mMap.moveCamera(CameraUpdateFactory.zoomTo(DEFAULT_ZOOM_LEVEL));
				// Every pan or zoom re-reads the centre, so the title and marker follow what the
				// user sees.
				mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
					@Override
					public void onCameraChange(CameraPosition position) {
						try {
							adjustFileds();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				// A location passed in the bundle wins; otherwise the last known position is used,
				// and without one the camera moves to the first fix. A null bundle throws here, and
				// the outer catch then skips the rest of the setup, including the button listeners.
				hasLocation = bundle.getBoolean("KEY_HAS_LOCATION", false);
				if (hasLocation) {
					latitude = bundle.getDouble("KEY_LATITUDE", 0.0);
					longitude = bundle.getDouble("KEY_LONGITUDE", 0.0);
					// The 0.0 defaults apply only when the flag is set but a coordinate is
					// missing.
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), DEFAULT_ZOOM_LEVEL));
					adjustFileds();
				} else {
					// Final because the location listener below captures it to decide whether to
					// move the camera.
					final LatLng latLng = Utils.getLastKnownLatLng(getActivity());
					if (latLng != null) {
						latitude = latLng.latitude;
						longitude = latLng.longitude;
						mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), DEFAULT_ZOOM_LEVEL));
						adjustFileds();
					}
					mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
						@Override
						public void onMyLocationChange(Location loction) {
							// With no last known position, the first fix moves the camera there;
							// later ones leave the chosen point to the user.
							if (latLng == null) {
								mMap.setOnMyLocationChangeListener(null);
								mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loction.getLatitude(), loction.getLongitude()), DEFAULT_ZOOM_LEVEL));
							}
							adjustFileds();
						}
					});
					// Enabling the my-location layer is what starts the fixes that reach the
					// listener above.
					mMap.setMyLocationEnabled(true);
				}
			}
			centreMarker = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.centre));
			findViewById(R.id.button_on_map).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(getActivity(), ShowPlacesOnMapActivity.class);
						// Passed under the same keys that this controller reads from its bundle.
						intent.putExtra("KEY_LATITUDE", latitude);
						intent.putExtra("KEY_LONGITUDE", longitude);
						getActivity().startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			findViewById(R.id.button_as_list).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// The list is pushed only once real coordinates exist; otherwise an alert
						// is shown.
						if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
							Bundle bundle = new Bundle();
							bundle.putDouble("KEY_LATITUDE", latitude);
							bundle.putDouble("KEY_LONGITUDE", longitude);
							pushViewController(new ShowPlacesAsListViewController(getTabRootManager(), bundle));
						} else {
							DialogUtils.showAlertMessage(getActivity(), getString(R.string.location_not_found));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onBackPressed() {
		try {
			if (mMap != null) {
				// Stops location fixes so the listener does not run after the screen is left.
				mMap.setMyLocationEnabled(false);
			}
			FragmentManager mgr = getSupportFragmentManager();
			FragmentTransaction transaction = mgr.beginTransaction();
			// The fragment came from the layout by id, so it is removed explicitly before the
			// default back handling; super's result is returned even if this cleanup throws.
			transaction.remove(supportMapFragment);
			transaction.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the camera on return, refreshing the title and marker.
		adjustFileds();
	}

	private void adjustFileds() {
		try {
			// The camera target is the chosen point; clearing the map first leaves a single centre
			// marker.
			latitude = mMap.getCameraPosition().target.latitude;
			longitude = mMap.getCameraPosition().target.longitude;
			titleTextView.setText(String.format("%s, %s", format.format(latitude), format.format(longitude)));
			MarkerOptions options = new MarkerOptions();
			options.icon(centreMarker);
			options.position(new LatLng(latitude, longitude));
			mMap.clear();
			mMap.addMarker(options);
		} catch (Exception e) {
			// On failure the title shows the exception text instead of coordinates.
			titleTextView.setText(Utils.getException(e));
			e.printStackTrace();
		}
	}
}

/*
 * Robolectric tests for the places-of-interest screen. `openPlaces` starts the app in English, can
 * plant a last known device location, and opens the places tile. Each test then drives the screen
 * through the helpers: `top` gives the visible page, `list` gives its list and `map` gives a map
 * fragment's map, while `text`, `names` and `clickLink` read the results. Activities that the
 * screen starts are only recorded by Robolectric, so the tests pull each intent from the shadow
 * and build the target activity themselves. Search radius and tags go into default shared
 * preferences, and a later search reads them back.
 */
package com.miletor.fr;

import static com.miletor.fr.AppTestSupport.clickDialogButton;
import static com.miletor.fr.AppTestSupport.clickItem;
import static com.miletor.fr.AppTestSupport.latestDialog;
import static com.miletor.fr.AppTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
	private static final String CAFE = "Café de la Gare", MUSEE = "Musée des Cartes", GARE = "Gare du Centre";

	@Test
	public void typedLocationOpensTheMapThereUnknownIsNotFoundEmptyIsRefused() {
		// NaN means no last known location is planted, so only the typed-location path can give a
		// position.
		FiftyLanguagesActivity activity = openPlaces(Double.NaN, 0);
		clickItem(list(activity), "Type a location");
		Dialog input = latestDialog();
		// Pressing the left button with an empty field must be refused: a toast appears and the
		// input dialog stays open.
		clickDialogButton(R.id.button_left);
		assertEquals("Please enter your name.", ShadowToast.getTextOfLatestToast());
		assertTrue(input.isShowing());

		// An unknown name closes the input dialog and opens a message dialog instead, which the
		// center button then dismisses.
		typeLocation("Atlantis");
		assertFalse(input.isShowing());
		assertEquals("No place found.", text(latestDialog(), R.id.message_text_view));
		clickDialogButton(R.id.button_center);

		clickItem(list(activity), "Type a location");
		typeLocation("Versailles");
		// The title shows the coordinates zero-padded to three integer digits with six decimals,
		// so 48.8049 becomes "048.804900".
		assertEquals("048.804900, 002.120400", text(top(activity), R.id.title_text_view));
		LatLng target = map(activity).getCameraPosition().target;
		assertEquals(48.8049, target.latitude, 1e-9);
		assertEquals(2.1204, target.longitude, 1e-9);
	}

	@Test
	public void placesOnTheMapOpenTheirDialogDetailsAndRoute() {
		FiftyLanguagesActivity activity = openPlaces(48.8566, 2.3522);
		clickItem(list(activity), "Choose a location on the map");
		// With a planted location, choosing on the map starts from the device position, shown in
		// the same padded format.
		assertEquals("048.856600, 002.352200", text(top(activity), R.id.title_text_view));
		top(activity).findViewById(R.id.button_on_map).performClick();
		// The button only records an intent. The map activity is built from that intent and taken
		// through its lifecycle with `setup()`.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		ShowPlacesOnMapActivity places = Robolectric.buildActivity(ShowPlacesOnMapActivity.class, intent).setup().get();
		settle();
		// default radius 5 km, all types: the five Paris places, not Versailles (17 km)
		GoogleMap map = map(places);
		// Each position is built by string concatenation of doubles, which drops trailing zeros
		// (2.3580 prints as "2.358"). The list comparison also fixes the marker order.
		List<String> positions = new ArrayList<String>();
		for (Marker marker : map.getMarkers()) {
			positions.add(marker.getPosition().latitude + "," + marker.getPosition().longitude);
		}
		assertEquals(List.of("48.8559,2.358", "48.8522,2.347", "48.8625,2.337", "48.8443,2.3743", "48.8738,2.368"), positions);

		// Marker 0 is expected to be the café because of the fixed marker order above.
		Marker cafe = map.getMarkers().get(0);
		// The listener must return true to consume the click, and it opens the place dialog with
		// name and vicinity.
		assertTrue(map.getOnMarkerClickListener().onMarkerClick(cafe));
		assertEquals(CAFE, text(latestDialog(), R.id.tvName));
		assertEquals("12 Rue de Rivoli, Paris", text(latestDialog(), R.id.tvVicinity));
		clickDialogButton(R.id.button_details);
		Dialog details = latestDialog();
		assertEquals(CAFE, text(details, R.id.title_text_view));
		assertEquals("+33 1 42 00 00 01", text(details, R.id.phone_no_text_view));
		// The rating is compared with a 0.05 tolerance because `RatingBar` can round to its step.
		assertEquals(4.2f, ((RatingBar) details.findViewById(R.id.rating_bar)).getRating(), 0.05f);
		ListView reviews = (ListView) details.findViewById(R.id.list_view);
		assertEquals(2, reviews.getAdapter().getCount());
		// Row 1 is the second of the two reviews. It is inflated fresh with a null convert view.
		View review = reviews.getAdapter().getView(1, null, reviews);
		assertEquals("Tom", text(review, R.id.tv_author));
		assertEquals("Busy at noon.", text(review, R.id.tv_comments));
		// `clickLink` fires the first clickable span of the website text, and the browser intent's
		// data must be the place's site.
		clickLink(details, R.id.website_text_view);
		assertEquals(Uri.parse("http://www.cafe-gare.example/"), shadowOf(places).getNextStartedActivity().getData());

		// Marker 2 is the museum, which has no reviews. Its details dialog must still open.
		map.getOnMarkerClickListener().onMarkerClick(map.getMarkers().get(2));
		clickDialogButton(R.id.button_details);
		assertEquals(MUSEE, text(latestDialog(), R.id.title_text_view)); // no reviews

		map.getOnMarkerClickListener().onMarkerClick(cafe);
		clickDialogButton(R.id.button_show_route);
		// The route starts at the device location and ends at the café. `assertRoute` takes the
		// place first and the start second.
		assertRoute(shadowOf(places).getNextStartedActivity(), new LatLng(48.8559, 2.3580), new LatLng(48.8566, 2.3522));
	}

	@Test
	public void placesAsListShowNameAndVicinityWithDetailsAndRouteOnEachRow() {
		FiftyLanguagesActivity activity = openPlaces(48.8566, 2.3522);
		clickItem(list(activity), "Choose a location on the map");
		top(activity).findViewById(R.id.button_as_list).performClick();
		settle();
		ListView list = list(activity);
		// The list holds the same five places in the same order as the map markers.
		assertEquals(List.of(CAFE, "Restaurant Le Petit Pont", MUSEE, GARE, "Hôpital Saint-Louis du Parc"), names(list));
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("8 Rue Saint-Honoré, Paris", text(row, R.id.tvVicinity));

		// a place without reviews or international number still gets its details
		row.findViewById(R.id.button_details).performClick();
		settle();
		Dialog details = latestDialog();
		assertEquals(MUSEE, text(details, R.id.title_text_view));
		// Without an international number, the national number is shown instead.
		assertEquals("01 40 00 00 03", text(details, R.id.phone_no_text_view));
		assertEquals(4.0f, ((RatingBar) details.findViewById(R.id.rating_bar)).getRating(), 0.05f);
		assertEquals(0, ((ListView) details.findViewById(R.id.list_view)).getAdapter().getCount());
		clickLink(details, R.id.website_text_view);
		assertEquals(Uri.parse("http://www.musee-cartes.example/"), shadowOf(activity).getNextStartedActivity().getData());

		// nothing but name and address: the missing parts are hidden
		list.getAdapter().getView(3, null, list).findViewById(R.id.button_details).performClick();
		settle();
		details = latestDialog();
		assertEquals(GARE, text(details, R.id.title_text_view));
		for (int id : new int[] {R.id.phone_no_text_view, R.id.website_text_view, R.id.rating_bar}) {
			assertEquals(View.GONE, details.findViewById(id).getVisibility());
		}

		// Row 3 is the station. Its route goes from the device position to the station's
		// coordinates.
		list.getAdapter().getView(3, null, list).findViewById(R.id.button_show_route).performClick();
		assertRoute(shadowOf(activity).getNextStartedActivity(), new LatLng(48.8443, 2.3743), new LatLng(48.8566, 2.3522));
	}

	@Test
	public void radiusAndTagsAreSavedAndUsedByTheNextSearch() {
		FiftyLanguagesActivity activity = openPlaces(48.8566, 2.3522);
		clickItem(list(activity), "Settings");
		// The view id is spelled `button_radioius`. Its text shows the current radius, 5 km by
		// default.
		TextView radius = (TextView) top(activity).findViewById(R.id.button_radioius);
		assertEquals("5 km", radius.getText().toString());
		radius.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Search radius", shadowOf(dialog).getTitle().toString());
		// Picking item 5 of the radius list must show "20 km" and store 20000 under the preference
		// key, so the key holds the radius in metres.
		shadowOf(dialog).clickOnItem(5);
		assertEquals("20 km", radius.getText().toString());
		assertEquals(20000, PreferenceManager.getDefaultSharedPreferences(activity).getInt("KEY_SEARCHING_RADIOUS", 0));

		top(activity).findViewById(R.id.button_searching_tags).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Search tags", shadowOf(dialog).getTitle().toString());
		ListView tags = dialog.getListView();
		// Every tag starts checked, so clicking all but Museum unchecks them and leaves only
		// Museum selected.
		for (int i = 0; i < tags.getAdapter().getCount(); i++) {
			if (!"Museum".equals(tags.getAdapter().getItem(i))) {
				tags.getAdapter().getView(i, null, tags); // scrolled into view: shows its check
				shadowOf(dialog).clickOnItem(i);
			}
		}
		// The summary and the stored selection are checked only after the dialog is dismissed.
		dialog.dismiss();
		assertEquals("Search tags (Museum)", ((TextView) top(activity).findViewById(R.id.tv_searching_tags)).getText().toString());
		// The selection is stored as a JSON array of lowercase type names.
		assertEquals("[\"museum\"]", PreferenceManager.getDefaultSharedPreferences(activity).getString("KEY_SELECTED_TYPES", null));

		activity.onBackPressed();
		settle();
		clickItem(list(activity), "Choose a location on the map");
		top(activity).findViewById(R.id.button_as_list).performClick();
		settle();
		// The new search uses the saved 20 km radius and the Museum tag. It keeps only museum-type
		// places and brings in one that the 5 km search did not list.
		assertEquals(List.of(MUSEE, "Hôtel du Château"), names(list(activity)));
	}

	@Test
	public void searchesOfflineOrWithoutPlacesShowAMessage() {
		// No test place lies near these coordinates, so the list search must end in the "No place
		// found." dialog.
		FiftyLanguagesActivity activity = openPlaces(33.6609, -95.5555);
		clickItem(list(activity), "Choose a location on the map");
		top(activity).findViewById(R.id.button_as_list).performClick();
		settle();
		assertEquals("No place found.", text(latestDialog(), R.id.message_text_view));
		clickDialogButton(R.id.button_center);
		activity.onBackPressed();

		// A null active network makes the app treat the device as offline, both for the map
		// activity and for a typed location.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		String offline = "Please go online to use all features.";
		top(activity).findViewById(R.id.button_on_map).performClick();
		Robolectric.buildActivity(ShowPlacesOnMapActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		settle();
		assertEquals(offline, text(latestDialog(), R.id.message_text_view));
		activity.onBackPressed();
		settle();
		clickItem(list(activity), "Type a location");
		typeLocation("Paris");
		assertEquals(offline, text(latestDialog(), R.id.message_text_view));
	}

	/** The route screen first looks at the place, then fits both pins. */
	private static void assertRoute(Intent intent, LatLng place, LatLng start) {
		assertEquals(ShowRouteOnMapActivity.class.getName(), intent.getComponent().getClassName());
		// Only `create()` runs at first, so the camera can be checked before the route fitting
		// happens.
		ActivityController<ShowRouteOnMapActivity> controller = Robolectric.buildActivity(ShowRouteOnMapActivity.class, intent).create();
		GoogleMap map = map(controller.get());
		// Right after creation, the camera looks at the place itself.
		assertEquals(place.latitude, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(place.longitude, map.getCameraPosition().target.longitude, 1e-9);
		// After the rest of the lifecycle, both pins are placed and the camera is refitted.
		controller.start().resume().visible();
		settle();
		assertEquals(2, map.getMarkers().size());
		// Marker 0 is the start and marker 1 is the place.
		assertEquals(start.latitude, map.getMarkers().get(0).getPosition().latitude, 1e-9);
		assertEquals(start.longitude, map.getMarkers().get(0).getPosition().longitude, 1e-9);
		assertEquals(place.latitude, map.getMarkers().get(1).getPosition().latitude, 1e-9);
		assertEquals(place.longitude, map.getMarkers().get(1).getPosition().longitude, 1e-9);
		// Only the longitude is checked, at the midpoint. For the café this is (2.3580 + 2.3522) /
		// 2 = 2.3551.
		assertEquals((place.longitude + start.longitude) / 2, map.getCameraPosition().target.longitude, 1e-9);
	}

	/** Starts the app in English with the device last seen at lat, lng (NaN: never), and opens places of interest. */
	private static FiftyLanguagesActivity openPlaces(double lat, double lng) {
		FiftyLanguagesActivity activity = AppTestSupport.startWithLanguage("EN");
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Passing false lets the best provider be returned even when it is disabled, so the
		// planted location attaches to the provider the app would ask.
		String provider = manager.getBestProvider(new Criteria(), false);
		// With NaN, nothing is planted and the location manager has no last known location for
		// that provider.
		if (!Double.isNaN(lat)) {
			Location location = new Location(provider);
			location.setLatitude(lat);
			location.setLongitude(lng);
			shadowOf(manager).setLastKnownLocation(provider, location);
		}
		clickItem((GridView) activity.findViewById(R.id.gridview), "Places of interest");
		return activity;
	}

	private static void typeLocation(String name) {
		((EditText) latestDialog().findViewById(R.id.name_field)).setText(name);
		clickDialogButton(R.id.button_left);
	}

	private static void clickLink(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		Spanned text = (Spanned) view.getText();
		// Only the first clickable span is fired. A text with no span would throw
		// `ArrayIndexOutOfBoundsException` here.
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(view);
	}

	private static View top(FiftyLanguagesActivity activity) {
		// The first child of `tab_content` is a `ViewAnimator`, and its current view is the page
		// on screen. Both `list` and the title lookups depend on this layout.
		return ((ViewAnimator) ((ViewGroup) activity.findViewById(R.id.tab_content)).getChildAt(0)).getCurrentView();
	}

	private static ListView list(FiftyLanguagesActivity activity) {
		return (ListView) top(activity).findViewById(R.id.list_view);
	}

	private static GoogleMap map(FragmentActivity activity) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/**
	 * Each row is inflated fresh with a null convert view, so the names come from the adapter data
	 * and not from views already on screen.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(text(list.getAdapter().getView(i, null, list), R.id.tvName));
		}
		return names;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * `Dialog` is not a `View`, so this overload looks the id up through the dialog itself.
	 */
	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}

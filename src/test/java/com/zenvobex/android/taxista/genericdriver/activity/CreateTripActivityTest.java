/*
 * Tests creating a trip from a spoken address. ShadowPlaces replaces Android's geocoder with a
 * static list filled by place(). It matches by nearby coordinates or by a case-insensitive
 * substring inside a bounding box, and it can be switched offline so every lookup fails. report()
 * feeds a GPS fix through the shadow location manager, and tap() sends a mic press and release.
 * restore() runs after every test: it empties the places, switches back online, resets the company
 * flags and deletes every operation whose id is at least firstNew.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;

import com.zenvobex.android.taxista.genericdriver.AppTest;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.TripDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import dispatch.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = CreateTripActivityTest.ShadowPlaces.class)
public class CreateTripActivityTest extends AppTest {

	/** The phone's geocoder, answering from a few known places (Robolectric's covers no search box). */
	@Implements(Geocoder.class)
	public static class ShadowPlaces {
		/**
		 * Static, so it outlives a test instance; restore clears it after each test.
		 */
		static final List<Address> places = new ArrayList<Address>();
		/** The phone has no network: every lookup fails. */
		static boolean offline;

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) throws IOException {
			if (offline) throw new IOException("no network");
			List<Address> found = new ArrayList<Address>();
			for (Address a : places)
				if (Math.abs(a.getLatitude() - lat) < 1e-3 && Math.abs(a.getLongitude() - lng) < 1e-3) found.add(a);
			return found;
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max, double lLat, double lLng, double rLat, double rLng) throws IOException {
			if (offline) throw new IOException("no network");
			List<Address> found = new ArrayList<Address>();
			for (Address a : places)
				if (a.getAddressLine(0).toLowerCase().contains(name.toLowerCase()) && a.getLatitude() > lLat
						&& a.getLatitude() < rLat && a.getLongitude() > lLng && a.getLongitude() < rLng) found.add(a);
			return found;
		}
	}

	static Address place(String line, String locality, String area, String country, String code, double lat, double lng) {
		Address a = new Address(Locale.US);
		a.setAddressLine(0, line);
		a.setLocality(locality);
		a.setAdminArea(area);
		a.setCountryName(country);
		a.setCountryCode(code);
		a.setLatitude(lat);
		a.setLongitude(lng);
		// Each call registers the address with the shadow geocoder as well as returning it.
		ShadowPlaces.places.add(a);
		return a;
	}

	/**
	 * Taken when the test instance is built, before the test adds trips; restore removes every
	 * operation with an id from this one on.
	 */
	private final long firstNew = server.store.newId();

	@After
	public void restore() {
		ShadowPlaces.places.clear();
		ShadowPlaces.offline = false;
		synchronized (server.store) {
			server.store.company.digitalRadio = false;
			server.store.company.useAdminCode = false;
			// Walks a copy because the loop removes items from the list itself.
			for (Store.Operation o : new ArrayList<Store.Operation>(server.store.operations))
				if (o.id >= firstNew) server.store.operations.remove(o);
		}
	}

	/** The phone's GPS reports a fix. */
	static void report(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(8);
		l.setTime(System.currentTimeMillis());
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(l);
		// Lets the app handle the new location before the test goes on.
		idle(10);
	}

	static void tap(MainActivity main) {
		long down = SystemClock.uptimeMillis();
		// Both events share the same down time, so they form one gesture: a short press and
		// release rather than a hold.
		main.mic.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, 20, 0));
		idle(50);
		main.mic.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 20, 20, 0));
		idle(100);
	}

	@Test
	public void spokenAddressWithSeveralMatchesIsPickedAndSentAsANewTrip() {
		place("Avenida Corrientes 1200", "San Nicolas", "Ciudad Autonoma", "Argentina", "AR", -34.6037, -58.3816);
		place("Florida 500", "San Nicolas", "Ciudad Autonoma", "Argentina", "AR", -34.6010, -58.3760);
		place("Florida 100", "Florida", "Buenos Aires", "Argentina", "AR", -34.5300, -58.4900);
		place("Florida Keys", "Key West", "Florida", "United States", "US", 24.55, -81.78);
		server.store.company.digitalRadio = true;
		MainActivity main = signInToMain();
		report(-34.6037, -58.3816);
		// The test taps the mic twice before it expects the create screen to open.
		tap(main);
		tap(main);
		final CreateTripActivity create = follow(CreateTripActivity.class);
		// The current city text joins the country, the country code and the area of the place at
		// the GPS fix.
		assertEquals("Argentina, AR, Ciudad Autonoma", create.currentCity.getText().toString());

		// The screen has started speech recognition; the test answers that request with a single
		// result, florida.
		Intent speech = shadowOf(create).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
		shadowOf(create).receiveResult(speech, Activity.RESULT_OK, new Intent()
				.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("florida"))));
		waitUntil("address choice", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Three places contain florida, but only two are offered; item 1 is Florida 100, and
		// picking it moves the map camera to its latitude.
		assertEquals(2, choice.getItems().length);
		choice.clickOnItem(1);
		assertEquals("Florida 100", create.tvAddress.getText().toString());
		assertEquals(-34.53, create.googleMap.getCameraPosition().target.latitude, 1e-9);

		create.ibtnSendTrip.performClick();
		waitUntil("trip offered", new Callable<Boolean>() {
			public Boolean call() {
				return create.isFinishing() && ShadowDialog.getLatestDialog() instanceof TripDialog;
			}
		});
		// The sent trip is the last operation in the store; its street is the address line
		// followed by the locality, area, country and code.
		Store.Operation sent = server.store.operations.get(server.store.operations.size() - 1);
		assertEquals("Florida 100, Florida, Buenos Aires, Argentina, AR", sent.placeFrom.street);
		assertEquals("PENDING", sent.status);
	}

	@Test
	public void withAnAdminCodeAddressesRankByLocalityAreaThenCountry() throws Exception {
		Address here = place("Avenida Corrientes 1200", "San Nicolas", "Ciudad Autonoma", "Argentina", "AR", -34.6037, -58.3816);
		Address country = place("Rivadavia 1", "Lujan", "Mendoza", "Argentina", "AR", -34.57, -59.10);
		place("Rivadavia 2", "Colonia", "Colonia", "Uruguay", "UY", -34.47, -57.84);
		Address code = place("Rivadavia 3", "Moron", "Buenos Aires", "Argentina", "AR", -34.65, -58.62);
		Address area = place("Rivadavia 4", "Caballito", "Ciudad Autonoma", "Argentina", "AR", -34.62, -58.44);
		Address local = place("Rivadavia 5", "San Nicolas", "Ciudad Autonoma", "Argentina", "AR", -34.608, -58.38);
		server.store.company.useAdminCode = true;
		signInToMain();
		report(here.getLatitude(), here.getLongitude());
		CreateTripActivity create = Robolectric.buildActivity(CreateTripActivity.class).setup().get();
		assertNotNull(create.currentAddress);
		// Expected order: the match in the fix's locality, then the one named code, then the one
		// in the fix's area, then the one only in its country; the place in another country is not
		// returned.
		assertEquals(Arrays.asList(local, code, area, country), create.getAddresses("rivadavia"));
	}

	@Test
	public void withoutNetworkTheCredentialsPlaceRanksAndAFailedSearchLetsTheDriverSpeakAgain() throws Exception {
		Address local = place("Rivadavia 5", "San Nicolas", "Ciudad Autonoma", "Argentina", "AR", -34.608, -58.38);
		server.store.company.useAdminCode = true;
		signInToMain();
		report(-34.6037, -58.3816);
		// Going offline after the fix but before the screen is built makes the screen's own
		// lookups fail.
		ShadowPlaces.offline = true;
		CreateTripActivity create = Robolectric.buildActivity(CreateTripActivity.class).setup().get();
		create.ibtnSpeak.performClick();
		shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
				.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("rivadavia"))));
		// A failed search leaves the speak button visible and the progress bar hidden, so the
		// driver can speak again.
		assertEquals(View.VISIBLE, create.ibtnSpeak.getVisibility());
		assertEquals(View.GONE, create.pbSearching.getVisibility());

		ShadowPlaces.offline = false;
		// Back online, only Rivadavia 5 matches, since it is the one place added in this test.
		assertEquals(Arrays.asList(local), create.getAddresses("rivadavia"));
	}
}

package com.zenvobex.android.taxista.genericdriver.activity;

import android.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenvobex.android.taxista.genericdriver.AppTest;

import java.util.List;

import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import dispatch.Store;

import static org.robolectric.Shadows.shadowOf;

/** Steps of the socket-session tests: operator trips, what the driver sent, the alert shown. */
public abstract class SocketSteps extends AppTest {


	/** A phone plays sounds. */
	@Before
	public void soundsPlay() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	static Store.Operation trip(String street) {
		Store.Operation o = new Gson().fromJson("{placeFrom: {street: '" + street + "', streetNumber: 100, lat: -34.6, lng: -58.4},"
				+ " placeTo: {street: 'Plaza de Mayo', streetNumber: 1}, comments: 'Ring twice',"
				+ " user: {firstName: Raul, lastName: Castro, phone: '1144440007'}}", Store.Operation.class);
		made.add(o);
		return o;
	}

	/** The first message with this action the driver sent since index from, or null. */
	static JsonObject sent(int from, String action) {
		List<JsonObject> all = server.sockets.received;
		synchronized (all) {
			for (JsonObject m : all.subList(from, all.size()))
				if (m.has("action") && action.equals(m.get("action").getAsString()))
					return m;
		}
		return null;
	}

	static boolean alertShows(String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
	}
}

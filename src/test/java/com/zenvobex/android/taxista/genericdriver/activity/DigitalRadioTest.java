/*
 * Tests the push-to-talk digital radio with the company flag on and a second driver connected as a
 * Peer websocket client for each test. Holding the main screen's mic records, and releasing it
 * broadcasts an audio alert that the server relays to the peer; a quick tap sends nothing.
 * Incoming audio from others is written to a downloads folder, acknowledged to the server and
 * played one message at a time, with the mic disabled meanwhile. The driver's own broadcast echoed
 * back is only acknowledged. The helpers count frames the server received from driver 101 and
 * build audio messages with Base64 payloads.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.media.MediaPlayer;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvobex.android.taxista.genericdriver.AppTest;
import com.zenvobex.android.taxista.genericdriver.views.RecordButton;
import com.zenvobex.android.taxista.genericdriver.views.TripRecordButton;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DigitalRadioTest extends AppTest {

	/** Another driver of the company on the socket, as a plain client. */
	static class Peer extends WebSocketClient {
		/**
		 * Filled from the socket's thread and read by the test's polling.
		 */
		final List<JsonObject> got = Collections.synchronizedList(new ArrayList<JsonObject>());

		Peer(String id) throws Exception {
			// Connects one port above the HTTP port in dispatch.server, using a session token
			// opened directly in the store instead of an HTTP login.
			super(URI.create("ws://127.0.0.1:" + (Integer.parseInt(System.getProperty("dispatch.server").split(":")[1]) + 1)
					+ "/driver?id=" + id + "&token=" + server.store.openSession(server.store.driver(id))));
			assertTrue(connectBlocking());
		}

		public void onOpen(ServerHandshake h) {}
		public void onMessage(String s) { got.add(JsonParser.parseString(s).getAsJsonObject()); }
		public void onClose(int code, String reason, boolean remote) {}
		public void onError(Exception e) {}
	}

	private Peer bruno;

	@Before
	public void radioOn() throws Exception {
		server.store.company.digitalRadio = true;
		bruno = new Peer("102");
	}

	@After
	public void radioOff() {
		server.store.company.digitalRadio = false;
		bruno.close();
	}

	@Test
	public void holdingTheMicBroadcastsAndATapResetsIt() {
		MainActivity main = signInToMain();
		assertEquals(View.VISIBLE, main.mic.getVisibility());
		touch(main.mic, MotionEvent.ACTION_DOWN);
		// A one-second hold reaches RECORDING; releasing it moves to SUCCESS and sends the
		// broadcast.
		idle(1000);
		assertEquals(RecordButton.RECORDING, main.mic.getState());
		touch(main.mic, MotionEvent.ACTION_UP);
		assertEquals(RecordButton.SUCCESS, main.mic.getState());
		waitUntil("broadcast relayed to Bruno", new Callable<Boolean>() {
			public Boolean call() {
				for (JsonObject m : bruno.got)
					if (m.get("action").getAsString().equals("driver/AlertNewAudioBroadcast"))
						return m.get("driver").getAsString().equals("101") && m.get("sender_name").getAsString().equals("Ana Garcia")
								&& m.get("filename").getAsString().endsWith(".3gp") && m.has("bytes");
				return false;
			}
		});

		// Counts the broadcasts from 101 so far; a tap with no hold between down and up must end
		// in NORMAL without adding one.
		int sent = count("driver/AlertNewAudioBroadcast", null);
		touch(main.mic, MotionEvent.ACTION_DOWN);
		touch(main.mic, MotionEvent.ACTION_UP);
		idle(1000);
		assertEquals(RecordButton.NORMAL, main.mic.getState());
		assertEquals(sent, count("driver/AlertNewAudioBroadcast", null));
	}

	@Test
	public void onTheTripScreenANewHoldIsNotEndedByTheTimerOfTheLastOne() {
		// Every player reports a 1000 ms length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		TripActivity trip = TripSteps.acceptTrip(TripSteps.operation(null));
		touch(trip.mapmic, MotionEvent.ACTION_DOWN);
		idle(1000);
		touch(trip.mapmic, MotionEvent.ACTION_UP);
		touch(trip.mapmic, MotionEvent.ACTION_DOWN);
		idle(1000);
		assertEquals(TripRecordButton.RECORDING, trip.mapmic.getState());
		// The second hold is still RECORDING 8.8 s later, that is 9.8 s after it began, so no
		// timer left over from the first hold ends it.
		idle(8800);
		assertEquals(TripRecordButton.RECORDING, trip.mapmic.getState());
		touch(trip.mapmic, MotionEvent.ACTION_UP);
	}

	@Test
	public void voiceMessagesFromOthersAreSavedQueuedPlayedAndAcknowledgedButNotOnesOwn() throws Exception {
		MainActivity main = signInToMain();
		// The folder the app saves incoming voice files into; each expected file gets 60000 ms of
		// shadow media info, so it plays for a full minute.
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "RadioDigital-down");
		List<DataSource> voices = new ArrayList<DataSource>();
		for (String name : new String[]{"bruno1.3gp", "op1.3gp", "own.3gp"}) {
			voices.add(DataSource.toDataSource(dir.getPath() + File.separator + name));
			ShadowMediaPlayer.addMediaInfo(voices.get(voices.size() - 1), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});

		bruno.send(audio("driver/AlertNewAudioBroadcast", "102", "bruno1.3gp", "voice one").toString());
		waitForAck("bruno1.3gp");
		// The toast shows the sender's name; the file holds the decoded payload, and its player is
		// playing while the mic is disabled.
		assertEquals("Bruno Diaz", ShadowToast.getTextOfLatestToast());
		assertEquals("voice one", new String(Files.readAllBytes(new File(dir, "bruno1.3gp").toPath())));
		assertEquals(1, played(players, voices).size());
		assertTrue(played(players, voices).get(0).isPlaying());
		assertFalse(main.mic.isEnabled());

		// A second message from the server is saved and acknowledged but waits: there is still one
		// voice player until 61 s pass and the first has finished.
		server.sockets.alertNewAudio("101", "9001", "op1.3gp", b64("voice two"));
		waitForAck("op1.3gp");
		assertEquals("voice two", new String(Files.readAllBytes(new File(dir, "op1.3gp").toPath())));
		assertEquals(1, played(players, voices).size());
		idle(61000);
		assertEquals(2, played(players, voices).size());
		MediaPlayer second = played(players, voices).get(1);
		assertEquals(voices.get(1), shadowOf(second).getDataSource());
		assertTrue(second.isPlaying());
		// After the second minute both messages have played and the mic is enabled again.
		idle(61000);
		assertTrue(main.mic.isEnabled());

		// A broadcast naming 101 itself as driver is acknowledged, but it is neither saved nor
		// played and leaves the mic enabled.
		JsonObject own = audio("driver/AlertNewAudioBroadcast", "101", "own.3gp", "my voice");
		own.addProperty("sender_name", "Ana Garcia");
		server.sockets.sendToDriver("101", own);
		waitForAck("own.3gp");
		assertFalse(new File(dir, "own.3gp").exists());
		assertEquals(2, played(players, voices).size());
		assertTrue(main.mic.isEnabled());
	}

	/** The players made for voice messages (the screen's other sounds make players too). */
	private static List<MediaPlayer> played(List<MediaPlayer> players, List<DataSource> voices) {
		List<MediaPlayer> out = new ArrayList<MediaPlayer>();
		for (MediaPlayer p : players)
			if (voices.contains(shadowOf(p).getDataSource()))
				out.add(p);
		return out;
	}

	private static void touch(View v, int action) {
		long now = SystemClock.uptimeMillis();
		// An UP event reuses the downTime of the last DOWN so that the pair forms one gesture;
		// downTime is static and shared by every view touched.
		MotionEvent e = MotionEvent.obtain(action == MotionEvent.ACTION_DOWN ? now : downTime, now, action, 10, 10, 0);
		if (action == MotionEvent.ACTION_DOWN)
			downTime = now;
		v.dispatchTouchEvent(e);
	}

	private static long downTime;

	private static JsonObject audio(String action, String driver, String filename, String voice) {
		JsonObject m = new JsonObject();
		m.addProperty("action", action);
		m.addProperty("operator", "");
		m.addProperty("driver", driver);
		m.addProperty("rtaxi", "1");
		m.addProperty("filename", filename);
		m.addProperty("bytes", b64(voice));
		return m;
	}

	private static String b64(String s) {
		return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
	}

	private static int count(String action, String filename) {
		int n = 0;
		synchronized (server.sockets.received) {
			// Counts frames the server got from 101 with the given action, and also with the given
			// filename unless filename is null.
			for (JsonObject m : server.sockets.received)
				if (m.has("action") && m.get("action").getAsString().equals(action) && m.get("from").getAsString().equals("101")
						&& (filename == null || (m.has("filename") && m.get("filename").getAsString().equals(filename))))
					n++;
		}
		return n;
	}

	private static void waitForAck(final String filename) {
		waitUntil("ack of " + filename, new Callable<Boolean>() {
			public Boolean call() {
				// An ack for the file shows that the app has finished handling that message.
				return count("ackMessageReceived", filename) > 0;
			}
		});
	}
}

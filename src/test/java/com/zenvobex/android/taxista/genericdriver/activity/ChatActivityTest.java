/*
 * Exercises the chat screens end to end between the signed-in driver 101 and a second driver, 102,
 * through the test server's chat relay. Driver 102 is a plain websocket client that is opened
 * before each test and closed after it. That client logs in over HTTP for a token, connects on the
 * port above the server's HTTP port and collects every incoming JSON frame in brunoGot. brunoSends
 * and brunoWaitsFor are how a test writes to and reads from that side. On the app side, tests open
 * the chat from the main screen's sidebar and poll list rows until the expected texts appear.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvobex.android.taxista.genericdriver.AppTest;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.fragment.ChatFragment;
import com.zenvobex.android.taxista.genericdriver.activity.fragment.IrcFragment;
import com.zenvobex.android.taxista.genericdriver.model.ChatUser;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatActivityTest extends AppTest {

	/** Bruno, the seed's second driver, connected with a plain websocket client. */
	private WebSocketClient bruno;
	/**
	 * Written from the websocket's thread and read from the test thread, so both sides lock on
	 * this list.
	 */
	private final List<JsonObject> brunoGot = new ArrayList<JsonObject>();

	@Before
	public void connectBruno() throws Exception {
		String host = System.getProperty("dispatch.server");
		InputStream in = new URL("http://" + host + "/driver/login?email=bruno.diaz@taxiline.test&password=secret2"
				+ "&rtaxi=central@taxiline.test").openStream();
		// Reads the whole response body as one token (delimiter \A matches only at the input's
		// start) and parses it to get the session token.
		JsonObject login = JsonParser.parseString(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getAsJsonObject();
		in.close();
		int port = Integer.parseInt(host.substring(host.indexOf(':') + 1)) + 1;
		bruno = new WebSocketClient(new URI("ws://127.0.0.1:" + port + "/driver?id=102&token="
				+ login.get("token").getAsString())) {
			public void onOpen(ServerHandshake h) {
			}

			public void onMessage(String text) {
				synchronized (brunoGot) {
					brunoGot.add(JsonParser.parseString(text).getAsJsonObject());
				}
			}

			public void onClose(int code, String reason, boolean remote) {
			}

			public void onError(Exception e) {
			}
		};
		// Blocks until the handshake is done, so no test sends before the client is connected.
		assertTrue(bruno.connectBlocking());
	}

	@After
	public void closeBruno() throws Exception {
		bruno.closeBlocking();
	}

	/** A text, or a voice message when filename is not empty. */
	private void brunoSends(int type, String filename, String text) {
		JsonObject m = new JsonObject();
		m.addProperty("action", "SendMessage");
		m.addProperty("sender_id", 102);
		m.addProperty("type", type);
		m.addProperty("receiver_id", 101);
		m.addProperty("type_user", "TAXISTA");
		m.addProperty("filename", filename);
		m.addProperty("bytes", text);
		// type_message is 1 when filename is empty (text) and 0 for a voice file; type is
		// separate, and these tests use 1 for one-to-one and 0 for the group.
		m.addProperty("type_message", filename.isEmpty() ? 1 : 0);
		bruno.send(m.toString());
	}

	private void brunoWaitsFor(final int type, final String text) {
		waitUntil("Bruno receives " + text, new Callable<Boolean>() {
			public Boolean call() {
				synchronized (brunoGot) {
					// Stops at the first NewMessage with the right type and text, and passes only
					// if its sender_name is the signed-in driver's name as filled in by the relay.
					for (JsonObject m : brunoGot)
						if (m.get("action").getAsString().equals("messenger/NewMessage") && m.get("type").getAsInt() == type
								&& m.get("bytes").getAsString().equals(text))
							return m.get("sender_name").getAsString().equals("Ana Garcia");
				}
				return false;
			}
		});
	}

	private static boolean hasRow(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Builds each row's view and reads messageText in the messages list, or
			// chatContactName in any other list.
			TextView v = (TextView) list.getAdapter().getView(i, null, list).findViewById(
					list.getId() == R.id.chatMessages ? R.id.messageText : R.id.chatContactName);
			if (v.getText().toString().equals(text))
				return true;
		}
		return false;
	}

	private static void waitForRow(final ListView list, final String text) {
		waitUntil("row " + text, new Callable<Boolean>() {
			public Boolean call() {
				return hasRow(list, text);
			}
		});
	}

	private static Fragment shown(ChatActivity chat) {
		// Lets pending fragment transactions run before asking the container which fragment is on
		// screen.
		idle(100);
		return chat.getSupportFragmentManager().findFragmentById(R.id.chatContainer);
	}

	private static ChatActivity openChat() {
		MainActivity main = signInToMain();
		main.findViewById(R.id.chat_sidebar).performClick();
		return follow(ChatActivity.class);
	}

	@Test
	public void oneToOneChatGoesBothWaysThroughTheServer() {
		ChatActivity chat = openChat();
		assertTrue(chat.findViewById(R.id.chatGroup).isShown());
		shadowOf(chat).clickMenuItem(R.id.action_new_chat);
		ListView contacts = (ListView) shown(chat).getView().findViewById(R.id.chatList);
		waitForRow(contacts, "Bruno Diaz");
		// Unbounded search for the contact with id 102; waitForRow has already shown that contact
		// is listed, so the loop ends.
		for (int i = 0; ; i++)
			if (((ChatUser) contacts.getAdapter().getItem(i)).getId() == 102) {
				shadowOf(contacts).performItemClick(i);
				break;
			}
		Fragment f = shown(chat);
		assertTrue(f instanceof ChatFragment);
		((TextView) f.getView().findViewById(R.id.chatInput)).setText("Hola Bruno");
		f.getView().findViewById(R.id.chatSend).performClick();
		brunoWaitsFor(1, "Hola Bruno");

		brunoSends(1, "", "Voy para alla");
		ListView messages = (ListView) f.getView().findViewById(R.id.chatMessages);
		waitForRow(messages, "Voy para alla");
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every player now reports a 3000 ms length, which the row renders as (3 s); each player
		// created from here on is recorded.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		brunoSends(1, "bruno-voice.3gp", Base64.encodeToString("voice".getBytes(), Base64.NO_WRAP));
		waitForRow(messages, chat.getString(R.string.chat_voice_message, "(3 s)"));
		// Every player made while handling the voice message must be in END by the time its row
		// shows.
		for (MediaPlayer p : players)
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());

		JsonObject fromOperator = new JsonObject();
		fromOperator.addProperty("receiver_id", "101");
		fromOperator.addProperty("bytes", "Llamame");
		// An operator message arriving while another conversation is open only raises a toast; it
		// does not join the current message list.
		server.chat.relay(server.store.operators.get(0), "OPERADOR", fromOperator);
		waitUntil("toast", new Callable<Boolean>() {
			public Boolean call() {
				return "New message from Olga Perez".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(hasRow(messages, "Llamame"));

		// The first back goes from the conversation to the list of conversations, which now holds
		// both senders; the second back finishes the activity.
		chat.onBackPressed();
		ListView conversations = (ListView) shown(chat).getView().findViewById(R.id.chatList);
		waitForRow(conversations, "Bruno Diaz");
		waitForRow(conversations, "Olga Perez");
		chat.onBackPressed();
		assertTrue(chat.isFinishing());
	}

	@Test
	public void groupMessageReachesTheOtherDrivers() {
		ChatActivity chat = openChat();
		// The group button shows an IrcFragment, and the messages sent from it reach the other
		// driver as type 0.
		chat.findViewById(R.id.chatGroup).performClick();
		Fragment f = shown(chat);
		assertTrue(f instanceof IrcFragment);
		((TextView) f.getView().findViewById(R.id.chatInput)).setText("Corte en Corrientes");
		f.getView().findViewById(R.id.chatSend).performClick();
		brunoWaitsFor(0, "Corte en Corrientes");
		brunoSends(0, "", "Gracias");
		waitForRow((ListView) f.getView().findViewById(R.id.chatMessages), "Gracias");
	}

	@Test
	public void messageOutsideTheChatShowsAToast() {
		// With only the main screen open, an incoming one-to-one message surfaces as a toast.
		signInToMain();
		brunoSends(1, "", "Estas libre?");
		waitUntil("toast", new Callable<Boolean>() {
			public Boolean call() {
				return "Mensaje nuevo de Bruno Diaz".equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}
}

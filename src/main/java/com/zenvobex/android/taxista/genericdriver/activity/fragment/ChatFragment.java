/*
 * Shows one conversation. onCreateView reads the signed-in user and the serialized "receiver"
 * argument, builds the list adapter, then loads the history through the driver service;
 * showMessages inserts that history at the top. Messages arriving from the socket reach
 * showMessage, which adds those that belong to this screen and only toasts the rest. Outgoing text
 * and audio go through send and are appended locally at once. The record button toggles recording
 * on the shared Audio instance, with a delayed handler task that sends the recording when the
 * limit passes; onDestroyView cancels that task and stops recording and playback. Subclasses
 * change title, source, filter, parsing and sending through the protected methods.
 */
package com.zenvobex.android.taxista.genericdriver.activity.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvobex.android.service.DriverService;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.DriverFragmentActivity;
import com.zenvobex.android.taxista.genericdriver.global.Global;
import com.zenvobex.android.taxista.genericdriver.global.Utils;
import com.zenvobex.android.taxista.genericdriver.model.Audio;
import com.zenvobex.android.taxista.genericdriver.model.ChatMessage;
import com.zenvobex.android.taxista.genericdriver.model.ChatUser;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.android.tools.reflect.Async;

import org.json.JSONObject;

/**
 * One conversation with the "receiver" argument: its messages, a text box and a voice button
 * (tap to record, tap again or wait 10 s to send).
 */
public class ChatFragment extends Fragment {

	protected ChatUser me;
	protected ChatUser receiver;
	protected ArrayAdapter<ChatMessage> adapter;
	protected EditText chatInput;
	protected ImageButton chatRecord;
	/**
	 * Audio durations in milliseconds keyed by file name, so redrawing a row does not read the
	 * file's length again.
	 */
	private final Map<String, Integer> durations = new HashMap<String, Integer>();
	private final Handler handler = new Handler();
	/**
	 * Posted when recording starts; it sends the recording if the user has not tapped again before
	 * the limit.
	 */
	private final Runnable stopRecording = new Runnable() {
		@Override
		public void run() {
			sendRecording();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chat, container, false);
		// Must be set before any row is drawn, because getView compares each message's sender with
		// it.
		me = Utils.getUserSession();
		if (getArguments() != null)
			receiver = (ChatUser) getArguments().getSerializable("receiver");
		// getTitle reads receiver, so receiver is taken from the arguments first.
		getActivity().setTitle(getTitle());

		adapter = new ArrayAdapter<ChatMessage>(getActivity(), R.layout.row_chat_message,
				R.id.messageText, new ArrayList<ChatMessage>()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				ChatMessage message = getItem(position);
				// Own messages sit on the right without a sender name; other people's messages sit
				// on the left with the name shown.
				boolean mine = message.isFrom(me);
				((LinearLayout) row).setGravity(mine ? android.view.Gravity.RIGHT : android.view.Gravity.LEFT);
				TextView sender = (TextView) row.findViewById(R.id.messageSender);
				sender.setText(message.getSenderName());
				sender.setVisibility(mine ? View.GONE : View.VISIBLE);
				((TextView) row.findViewById(R.id.messageText)).setText(describe(message));
				((TextView) row.findViewById(R.id.messageDate)).setText(
						message.getDate() == null ? "" : Utils.getTimeCustom(message.getDate()));
				return row;
			}
		};
		ListView list = (ListView) view.findViewById(R.id.chatMessages);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// A text row gives a null path and plays nothing; an audio row is first written to
				// disk if its file is missing.
				String path = audioPath(adapter.getItem(position));
				if (path != null)
					Global.getAudio().play(path);
			}
		});

		chatInput = (EditText) view.findViewById(R.id.chatInput);
		view.findViewById(R.id.chatSend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendText();
			}
		});
		chatRecord = (ImageButton) view.findViewById(R.id.chatRecord);
		chatRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same button starts and stops: while recording, a tap sends what was
				// recorded.
				if (Global.getAudio().isRecording()) {
					sendRecording();
				} else if (Global.getAudio().startRecording()) {
					chatRecord.setSelected(true);
					Toast.makeText(getActivity(), R.string.chat_recording, Toast.LENGTH_SHORT).show();
					// The timer is posted only when recording really started, so a failed start
					// leaves the button unselected and nothing pending.
					handler.postDelayed(stopRecording, Utils.RECORD_MAX_LENGTH_INTERVAL);
				}
			}
		});

		// Runs last, after the adapter exists, because the result is inserted into it.
		loadMessages();
		return view;
	}

	@Override
	public void onDestroyView() {
		// The pending stop is removed first so sendRecording cannot run after the view is gone.
		handler.removeCallbacks(stopRecording);
		Global.getAudio().stopRecording();
		Global.getAudio().stopPlaying();
		super.onDestroyView();
	}

	protected String getTitle() {
		return receiver.getFullName();
	}

	protected DriverService getDS() {
		return ((DriverFragmentActivity) getActivity()).getDS();
	}

	protected DriverSocketMessageSender getSender() {
		return DriverSocketMessageSender.getInstance(getDS());
	}

	protected String getRtaxiId() {
		return getDS().getCredentials().getRtaxiId();
	}

	/**
	 * The error callback shows nothing, so the list keeps only messages added during this visit.
	 */
	protected void loadMessages() {
		getDS().getChatMessages(receiver, new Async.Observer<List<ChatMessage>>() {
			@Override
			public void onResult(List<ChatMessage> messages) {
				showMessages(messages);
			}

			@Override
			public void onError(Throwable error) {
			}
		});
	}

	protected void showMessages(List<? extends ChatMessage> messages) {
		// isAdded covers an answer that arrives after the fragment has left its activity.
		if (!isAdded() || messages == null)
			return;
		// Messages sent or received while the history loaded stay after it.
		for (int i = 0; i < messages.size(); i++)
			adapter.insert(messages.get(i), i);
	}

	/** True when the message arriving from the socket belongs to what this screen shows. */
	protected boolean belongs(JSONObject json) {
		// A one-to-one message matches only if both sender id and sender type equal the
		// receiver's. For example, id 7 from a driver does not match an operator whose id is also
		// 7.
		return json.optInt("type") == Utils.TYPE_ONE_TO_ONE
				&& receiver.is(json.optInt("sender_id"), json.optString("sender_type"));
	}

	protected ChatMessage parse(JSONObject json) {
		return ChatMessage.fromJson(new ChatMessage(), json);
	}

	public void showMessage(JSONObject json) {
		if (belongs(json)) {
			ChatMessage message = parse(json);
			// Audio content is written to disk as it arrives, so a tap can play it straight away.
			if (!message.isText())
				Audio.saveAudioFile(message.getFileName(), message.getBytes());
			adapter.add(message);
		} else {
			// A message for another conversation is not kept here; only a toast with its sender's
			// name appears.
			Toast.makeText(getActivity(), getString(R.string.chat_new_message_from,
					json.optString("sender_name")), Toast.LENGTH_SHORT).show();
		}
	}

	private boolean checkConnection() {
		if (DriverSocketMessageSender.isConnected())
			return true;
		Toast.makeText(getActivity(), R.string.error_no_connection, Toast.LENGTH_SHORT).show();
		return false;
	}

	private void sendText() {
		String text = chatInput.getText().toString().trim();
		// Blank or whitespace-only input is dropped. With no connection the text stays in the box
		// and nothing is added.
		if (text.length() == 0 || !checkConnection())
			return;
		send(text, null);
		chatInput.setText("");
		// The local copy is added after send, with me as sender and the current time, without
		// waiting for the server.
		adapter.add(newMessage().setBytes(text).setFileName("").setTypeMessage(Utils.TYPE_MESSAGE_TEXT));
	}

	private void sendRecording() {
		// Reached from a tap and from the timer, so it cancels the timer and resets the button in
		// both cases.
		handler.removeCallbacks(stopRecording);
		chatRecord.setSelected(false);
		String path = Global.getAudio().stopRecording();
		// A null path means Audio returned nothing usable. When not connected the recording is
		// still stopped but not sent or shown.
		if (path == null || !checkConnection())
			return;
		send(null, path);
		// The local message keeps only the base file name and no bytes.
		adapter.add(newMessage().setFileName(new java.io.File(path).getName())
				.setTypeMessage(Utils.TYPE_MESSAGE_AUDIO));
	}

	/** Sends a text, or the audio file at path when text is null. */
	protected void send(String text, String path) {
		if (text != null)
			getSender().sendText(receiver, text, getRtaxiId());
		else
			getSender().sendAudio(receiver, path, getRtaxiId());
	}

	protected ChatMessage newMessage() {
		// The date is the device's current local time, written as year-month-day
		// hour:minute:second.
		return new ChatMessage().setSender(me)
				.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
	}

	/** The local file of an audio message, written from its bytes when missing; null for text. */
	private String audioPath(ChatMessage message) {
		if (message.isText())
			return null;
		// Only the base name of the message's file name is appended to the audio directory, so a
		// name that carries folders still resolves inside it.
		String path = Global.AUDIO_DESTINATION_DIRECTORY + new java.io.File(message.getFileName()).getName();
		// A file already on disk is reused; otherwise it is written from the Base64 bytes. With
		// empty bytes the path is returned even though no file was written.
		if (!Utils.fileExists(path) && message.getBytes().length() > 0)
			path = Audio.saveAudioFile(message.getFileName(), message.getBytes());
		return path;
	}

	private String describe(ChatMessage message) {
		if (message.isText())
			return message.getBytes();
		// Duration is read once per file name and cached; while the file cannot be found ms stays
		// null and no seconds are shown.
		Integer ms = durations.get(message.getFileName());
		String path = audioPath(message);
		if (ms == null && path != null && Utils.fileExists(path)) {
			ms = Utils.getDurationAudioFile(path);
			durations.put(message.getFileName(), ms);
		}
		// Milliseconds become whole seconds with a floor of one: 2500 ms shows "(2 s)" and 400 ms
		// shows "(1 s)".
		return getString(R.string.chat_voice_message, ms == null ? "" : "(" + Math.max(1, ms / 1000) + " s)");
	}
}

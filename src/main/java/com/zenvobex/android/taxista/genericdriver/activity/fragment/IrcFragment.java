/*
 * Reuses the whole chat screen for the group channel by overriding its hooks. The title is a fixed
 * string and the history comes from the IRC message source. Every broadcast-type socket message
 * belongs here whatever its sender, and parsing and local messages produce IrcMessage objects.
 * Sending uses the broadcast calls instead of addressing one receiver, and none of these overrides
 * reads receiver.
 */
package com.zenvobex.android.taxista.genericdriver.activity.fragment;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.global.Utils;
import com.zenvobex.android.taxista.genericdriver.model.ChatMessage;
import com.zenvobex.android.taxista.genericdriver.model.IrcMessage;

import java.util.List;

import me.android.tools.reflect.Async;

import org.json.JSONObject;

/**
 * The company's group channel: the same screen as a chat, broadcasting to every driver.
 */
public class IrcFragment extends ChatFragment {

	@Override
	protected String getTitle() {
		return getString(R.string.chat_group_channel);
	}

	@Override
	protected void loadMessages() {
		getDS().getIrcMessages(new Async.Observer<List<IrcMessage>>() {
			@Override
			public void onResult(List<IrcMessage> messages) {
				showMessages(messages);
			}

			@Override
			public void onError(Throwable error) {
			}
		});
	}

	@Override
	protected boolean belongs(JSONObject json) {
		return json.optInt("type") == Utils.TYPE_BROADCAST;
	}

	@Override
	protected ChatMessage parse(JSONObject json) {
		return ChatMessage.fromJson(new IrcMessage(), json);
	}

	@Override
	protected void send(String text, String path) {
		// Text is wrapped in an IrcMessage before broadcasting, while audio is broadcast by its
		// path alone.
		if (text != null) {
			IrcMessage message = new IrcMessage();
			message.setBytes(text).setFileName("").setTypeMessage(Utils.TYPE_MESSAGE_TEXT);
			getSender().broadcastText(message, getRtaxiId());
		} else {
			getSender().broadcastAudio(path, getRtaxiId());
		}
	}

	@Override
	protected ChatMessage newMessage() {
		IrcMessage message = new IrcMessage();
		// The date comes from the parent's newMessage, so both screens stamp local messages the
		// same way.
		message.setSender(me).setDate(super.newMessage().getDate());
		return message;
	}
}

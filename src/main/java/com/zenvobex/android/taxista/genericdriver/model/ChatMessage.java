/*
 * Holds one chat message and its sender. It is built either from server JSON through fromJson or
 * with chained setters for messages sent on this device. Text messages keep their text in bytes
 * with an empty fileName; audio messages name their file, with Base64 content in bytes when
 * received. isText and isFrom decide a chat row's content and side.
 */
package com.zenvobex.android.taxista.genericdriver.model;

import com.zenvobex.android.taxista.genericdriver.global.Utils;

import org.json.JSONObject;

/**
 * One chat message: text in bytes (type 1) or a Base64 audio file named fileName (type 0).
 */
public class ChatMessage {

	/**
	 * Defaults keep the fields non-null for local messages built with only some setters.
	 */
	private String bytes = "";
	private String fileName = "";
	private int typeMessage = Utils.TYPE_MESSAGE_TEXT;
	private int senderId;
	private String senderName = "";
	private String senderType = Utils.TYPE_USER_DRIVER;
	private String date;

	/** Reads a message as the server sends it (NEW_MESSAGE or a conversation's rows). */
	public static ChatMessage fromJson(ChatMessage message, JSONObject json) {
		// Missing keys fall back to "" for strings, 0 for sender_id, the text type and the driver
		// type. A missing date stays null, so rows show no date. The passed message is filled in
		// place, which lets callers pass a subclass such as IrcMessage.
		message.setBytes(json.optString("bytes"))
				.setFileName(json.optString("filename"))
				.setTypeMessage(json.optInt("type_message", Utils.TYPE_MESSAGE_TEXT));
		message.senderId = json.optInt("sender_id");
		message.senderName = json.optString("sender_name");
		message.senderType = json.optString("sender_type", Utils.TYPE_USER_DRIVER);
		message.date = json.optString("date", null);
		return message;
	}

	public String getBytes() {
		return bytes;
	}

	public ChatMessage setBytes(String bytes) {
		this.bytes = bytes;
		return this;
	}

	public String getFileName() {
		return fileName;
	}

	public ChatMessage setFileName(String fileName) {
		this.fileName = fileName;
		return this;
	}

	public int getTypeMessage() {
		return typeMessage;
	}

	public ChatMessage setTypeMessage(int typeMessage) {
		this.typeMessage = typeMessage;
		return this;
	}

	public String getSenderName() {
		return senderName;
	}

	public String getDate() {
		return date;
	}

	public ChatMessage setSender(ChatUser sender) {
		// Copies the user's fields instead of keeping the user, so later changes to that user do
		// not alter the message.
		senderId = sender.getId();
		senderName = sender.getFullName();
		senderType = sender.getTypeUser();
		return this;
	}

	public ChatMessage setDate(String date) {
		this.date = date;
		return this;
	}

	public boolean isText() {
		return typeMessage == Utils.TYPE_MESSAGE_TEXT;
	}

	/** Sent by the signed-in driver. */
	public boolean isFrom(ChatUser user) {
		// Both the id and the user type must match the given user.
		return user.is(senderId, senderType);
	}
}

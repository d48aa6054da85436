// Replacement for the maker's common library: base of the socket message senders, written from this project's callers
// (DriverSocketMessageSender, TripActivityController).
package com.technorides.common.socket;

import android.util.Log;

import com.google.gson.JsonObject;
import com.technorides.common.trip.SmsType;
import com.technorides.common.trip.TypeOperation;
import com.technorides.common.users.UserService;

import de.tavendo.autobahn.WebSocketConnection;

public abstract class SocketMessageSender {
	protected UserService mService;

	public SocketMessageSender(UserService service) {
		mService = service;
	}

	protected abstract WebSocketConnection getConnection();

	protected JsonObject createOperationJson(long opid, TypeOperation type, String action) {
		JsonObject message = new JsonObject();
		message.addProperty("opid", opid);
		message.addProperty("driver", mService.userInfo().getId());
		message.addProperty("status", type.toString());
		message.addProperty("action", action);
		return message;
	}

	public void sendMessage(JsonObject message) {
		if (getConnection().isConnected())
			getConnection().sendTextMessage(message.toString());
		else
			Log.w("SocketMessageSender", "Socket closed, message dropped: " + message);
	}

	public void sendSms(long opid, TypeOperation type, SmsType sms) {
		JsonObject message = createOperationJson(opid, type, "driver/SendSms");
		message.addProperty("sms", sms.toString());
		sendMessage(message);
	}
}

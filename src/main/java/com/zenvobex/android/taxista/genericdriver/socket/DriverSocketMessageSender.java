/*
 * Builds JSON messages for a driver's actions and writes them to the websocket connection held in
 * the static DriverMessageHandler.mConnection. One lazily created instance is shared through
 * getInstance. Trip-state messages start from the superclass's createOperationJson with the
 * operation id, an operation type and an action path, add fields, and go through the inherited
 * sendMessage. Location pings and pongs skip that step and write DriverService's JSON text
 * straight to the connection. Chat, broadcast and payment acknowledgements are sent only when the
 * connection reports connected; the other methods make no such check here.
 */
package com.zenvobex.android.taxista.genericdriver.socket;

import android.util.Log;

import com.zenvobex.android.service.DriverService;
import com.zenvobex.android.taxista.genericdriver.global.Utils;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.model.Audio;
import com.zenvobex.android.taxista.genericdriver.model.ChatMessage;
import com.zenvobex.android.taxista.genericdriver.model.ChatUser;
import com.zenvobex.android.taxista.genericdriver.model.IrcMessage;
import com.google.gson.JsonObject;
import com.technorides.common.socket.SocketMessageSender;
import com.technorides.common.trip.TypeOperation;
import com.technorides.common.users.UserService;

import de.tavendo.autobahn.WebSocketConnection;

import java.io.File;
import java.util.Locale;

public class DriverSocketMessageSender extends SocketMessageSender {

	/**
	 * The location and pong methods cast mService to DriverService, so they throw
	 * ClassCastException if this was built with another UserService.
	 */
	public DriverSocketMessageSender(UserService service) {
		super(service);
	}

	/**
	 * Created on the first getInstance call; later calls ignore their service argument and return
	 * the first instance.
	 */
	private static DriverSocketMessageSender mInstance = null;

	public static DriverSocketMessageSender getInstance(DriverService service) {
		if (mInstance == null) {
			mInstance = new DriverSocketMessageSender(service);
		}

		return mInstance;
	}

	@Override
	protected WebSocketConnection getConnection() {
		// Every send in this class goes through this shared handler connection.
		return DriverMessageHandler.mConnection;
	}

	public static boolean isConnected() {
		return DriverMessageHandler.mConnection.isConnected();
	}

	/**
	 * Methods for sending message from driver service to server
	 * */

	public void pushLocation(double latitude, double longitude,
			boolean inTransaction) {
		// Outside a transaction the payload carries only coordinates; inside one DriverService
		// also adds its current operation id.
		if (!inTransaction)
			getConnection().sendTextMessage(
					DriverService.class.cast(mService).getLocationJson(latitude,
							longitude, inTransaction));
		else
			getConnection().sendTextMessage(
					DriverService.class.cast(mService).getLocationJson(latitude,
							longitude, inTransaction,
							DriverService.class.cast(mService).getOpId()));

	}

	/**
	 * Same split as above, but DriverService supplies the coordinates itself.
	 */
	public void pushLocation(boolean inTransaction) {
		if (!inTransaction)
			getConnection().sendTextMessage(
					DriverService.class.cast(mService).getLocationJson(
							inTransaction));
		else
			getConnection()
					.sendTextMessage(
							DriverService.class.cast(mService).getLocationJson(
									inTransaction,
									DriverService.class.cast(mService)
											.getOpId()));

	}

	public void assignTrip(long opid) {
		JsonObject message = createOperationJson(opid,
				TypeOperation.ASSIGNEDTAXI,
				"driver/AssignTrip");
		// Unlike most trip messages, this one also carries the driver's email, the opid as text
		// and a fixed "300" estimate.
		message.addProperty("email", mService.userInfo().getEmail());
		message.addProperty("opid", Long.toString(opid));
		message.addProperty("timeEstimated",
				Integer.toString(300));
		sendMessage(message);
	}

	public void addToQueue(long opid) {
		JsonObject message = createOperationJson(opid,
				TypeOperation.ASSIGNEDTAXI, "driver/addToQueue");
		// addToQueue and joinToQueue differ only in their action path; both repeat the opid as a
		// string field.
		message.addProperty("operation_id", Long.toString(opid));
		sendMessage(message);
	}

	public void joinToQueue(long opid) {
		JsonObject message = createOperationJson(opid,
				TypeOperation.ASSIGNEDTAXI, "driver/joinToQueue");
		message.addProperty("operation_id", Long.toString(opid));
		sendMessage(message);
	}

	public void setAmount(long opid, double amount, String additionals) {
		JsonObject message = createOperationJson(opid,
				TypeOperation.COMPLETED, "driver/SetAmount");
		// Formats with two decimals and a decimal point whatever the device's locale: 12.5 becomes
		// "12.50".
		message.addProperty("amount", String.format(Locale.US, "%.2f", amount));
		// additionals is passed through unchanged; the debug log below prints the whole message,
		// amount included.
		message.addProperty("additionals", additionals);
		Log.d("SEND TRIP COST --->> ", message.toString());
		sendMessage(message);
	}

	public void acceptTrip(long opid) {
		JsonObject message = createOperationJson(opid,
				TypeOperation.ASSIGNEDTAXI, "driver/AcceptTrip");
		message.addProperty("email", mService.userInfo().getEmail());
		sendMessage(message);
	}

	public void cancelTrip(long opid) {
		// cancelTrip, ringUser, atTripOrigin, passengerOnBoard and finishTrip send only the
		// operation envelope and differ in type and action path.
		JsonObject message = createOperationJson(opid, TypeOperation.CANCELED,
				"driver/CancelTrip");
		sendMessage(message);
	}

	public void ringUser(long opid) {
		// ringUser and atTripOrigin share the HOLDINGUSER type and are told apart only by their
		// action path.
		JsonObject message = createOperationJson(opid, TypeOperation.HOLDINGUSER,
				"driver/RingUser");
		sendMessage(message);
	}

	public void atTripOrigin(long opid) {
		JsonObject message = createOperationJson(opid, TypeOperation.HOLDINGUSER,
				"driver/HoldingUser");
		sendMessage(message);
	}

	public void passengerOnBoard(long opid) {
		JsonObject message = createOperationJson(opid,
				TypeOperation.INTRANSACTION, "driver/InTransactionTrip");
		sendMessage(message);
	}

	public void finishTrip(long opid) {
		JsonObject message = createOperationJson(opid, TypeOperation.COMPLETED,
				"driver/FinishTrip");
		sendMessage(message);
	}

	public void ackAudioReceived(String filename, String driverId) {
		// Built by hand rather than through createOperationJson, so it carries no operation
		// fields.
		JsonObject message = new JsonObject();
		message.addProperty("action", "ackMessageReceived");
		message.addProperty("id", driverId);
		message.addProperty("filename", filename);
		sendMessage(message);
	}

	public void ackPaymentMethodReceived(String token, String opid,
			String paymentId) {

		JsonObject message = new JsonObject();
		message.addProperty("action", "PaymentStarted");
		message.addProperty("token", token);
		message.addProperty("opid", opid);
		// When the socket is down the acknowledgement is dropped without retry.
		if (getConnection().isConnected()) {
			sendMessage(message);
		}
	}

	/**
	 * Carries only the action name; any reply arrives through the message handler.
	 */
	public void getOperation() {
		JsonObject message = new JsonObject();
		message.addProperty("action", "getOperation");
		sendMessage(message);
	}

	// Driver
	public void pong(String pongTokenReceived) {
		// The whole payload comes from DriverService.pongDriverJson and is written straight to the
		// connection.
		getConnection().sendTextMessage(
				DriverService.class.cast(mService).pongDriverJson());
	}

	public void sendText(ChatUser chatUser, String inputMessage, String rtaxiId) {
		// For text, the bytes field carries the message itself and filename is empty.
		ChatMessage message = new ChatMessage().setBytes(inputMessage)
				.setFileName("")
				.setTypeMessage(Utils.TYPE_MESSAGE_TEXT);
		sendMessage(chatUser, message, rtaxiId);
	}

	public void sendAudio(ChatUser chatUser, String pathname, String rtaxiId) {

		// The file name sent is the last segment of the path; the bytes come from
		// Audio.getAudioFileBytes on the same path.
		File file = new File(pathname);
		ChatMessage message = new ChatMessage()
				.setBytes(Audio.getAudioFileBytes(pathname))
				.setFileName(file.getName())
				.setTypeMessage(Utils.TYPE_MESSAGE_AUDIO);
		sendMessage(chatUser, message, rtaxiId);
	}

	private void sendMessage(ChatUser chatUser, ChatMessage chatMessage,
			String rtaxiId) {

		// One-to-one message: the sender id comes from the current session and the receiver's id
		// and user type from chatUser. It is not sent while disconnected.
		JsonObject json = new JsonObject();
		json.addProperty("action", "SendMessage");
		json.addProperty("sender_id", Utils.getUserSession().getId());
		// 1 = message to a single user
		json.addProperty("type", Utils.TYPE_ONE_TO_ONE);
		json.addProperty("receiver_id", chatUser.getId());
		json.addProperty("type_user", chatUser.getTypeUser());
		json.addProperty("rtaxi_id", rtaxiId);
		json.addProperty("filename", chatMessage.getFileName());
		json.addProperty("bytes", chatMessage.getBytes());
		json.addProperty("type_message", chatMessage.getTypeMessage());

		if (getConnection().isConnected()) {
			sendMessage(json);
		}
	}

	public void broadcastText(IrcMessage ircMessage, String rtaxiId) {
		// The caller must already have filled in the message's bytes, file name and type.
		sendBroadcastMessage(ircMessage, rtaxiId);

	}

	public void broadcastAudio(String pathname, String rtaxiId) {

		File file = new File(pathname);
		IrcMessage ircMessage = new IrcMessage();
		ircMessage.setBytes(Audio.getAudioFileBytes(pathname))
				.setFileName(file.getName())
				.setTypeMessage(Utils.TYPE_MESSAGE_AUDIO);

		sendBroadcastMessage(ircMessage, rtaxiId);
	}

	private void sendBroadcastMessage(IrcMessage ircMessageData,
			String rtaxiId) {
		// Group message: there is no receiver_id and type_user is fixed to TAXISTA; it is logged
		// only when actually sent.
		JsonObject json = new JsonObject();

		json.addProperty("action", "SendMessage");
		json.addProperty("sender_id", Utils.getUserSession().getId());
		// 0 = group message
		json.addProperty("type", Utils.TYPE_BROADCAST);
		json.addProperty("type_user", "TAXISTA");
		json.addProperty("rtaxi_id", rtaxiId);
		json.addProperty("filename", ircMessageData.getFileName());
		json.addProperty("bytes", ircMessageData.getBytes());
		json.addProperty("type_message", ircMessageData.getTypeMessage());

		if (getConnection().isConnected()) {
			sendMessage(json);
			Log.d("SENDER IRC MESSAGE >> ", "SOCKET - " + json.toString());
		}
	}

}

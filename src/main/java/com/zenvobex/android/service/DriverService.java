// The driver's side of the dispatch server, called through Async: a call whose last argument is an
// Observer runs in the background and reports the method's return value.
package com.zenvobex.android.service;

import android.graphics.Bitmap;

import com.technorides.common.users.UserInfo;
import com.technorides.common.users.UserService;
import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.model.driver.FullDriverState.DriverState;
import com.zenvobex.android.taxista.genericdriver.model.ChatMessage;
import com.zenvobex.android.taxista.genericdriver.model.ChatUser;
import com.zenvobex.android.taxista.genericdriver.model.IrcMessage;

import org.json.JSONObject;

import java.util.List;

import me.android.tools.reflect.Async.Observer;

/**
 * Null until a login succeeds or a stored session is restored. In the implementation, a stored
 * login answer that fails to parse also leaves it null.
 */
public interface DriverService extends UserService {

	Credentials getCredentials();

	void restoreSession();

	void clearSession();

	/**
	 * Null when no token is held. Otherwise it wraps the token that each REST call sends as its
	 * "token" query parameter.
	 */
	DriverProtocol.SessionIDResponse session();

	/**
	 * On success the session is stored and the state becomes ONLINE. A refusal is thrown with the
	 * server's status, and nothing is stored.
	 */
	DriverProtocol.SessionIDResponse login(Credentials credentials, Observer<DriverProtocol.SessionIDResponse> observer);

	Void register(UserInfo info, Observer<Void> observer);

	Bitmap getPhoto(Observer<Bitmap> observer);

	/**
	 * Reads OFFLINE when no state has been stored, for example right after clearSession.
	 */
	DriverState getState();

	void setState(DriverState state);

	void setOpId(String opId);

	String getOpId();

	/**
	 * The last coordinates passed to getLocationJson, or null if none have been stored.
	 */
	DriverProtocol.Position locationSp();

	/**
	 * The coordinate forms also store the position for locationSp. The forms without coordinates
	 * (107, 109) build a message that carries no lat or lng.
	 */
	String getLocationJson(double latitude, double longitude, boolean inTransaction);

	String getLocationJson(double latitude, double longitude, boolean inTransaction, String opId);

	String getLocationJson(boolean inTransaction);

	String getLocationJson(boolean inTransaction, String opId);

	/**
	 * The reply to the server's ping, built on the same base message as the location updates.
	 */
	String pongDriverJson();

	JSONObject getPendingOperationsTotal(Observer<JSONObject> observer);

	JSONObject getQueueOperations(String page, Observer<JSONObject> observer);

	JSONObject createTrip(JSONObject addressFrom, Observer<JSONObject> observer);

	JSONObject getBalance(Observer<JSONObject> observer);

	/**
	 * A 403 refusal is returned as an answer carrying status 403 instead of being thrown.
	 */
	JSONObject balancePayment(Observer<JSONObject> observer);

	JSONObject getInvoicesHistory(String page, Observer<JSONObject> observer);

	JSONObject getReceiptsHistory(String page, Observer<JSONObject> observer);

	JSONObject getOperationHistory(String page, Observer<JSONObject> observer);

	JSONObject getScheduledOperations(String page, Observer<JSONObject> observer);

	/**
	 * Returns null. Only completion or failure matters to the observer.
	 */
	Void acceptPendingScheduledOperation(long id, Observer<Void> observer);

	Void rejectPendingScheduledOperation(long id, Observer<Void> observer);

	List<ChatUser> getChatContacts(Observer<List<ChatUser>> observer);

	List<ChatUser> getChatConversations(Observer<List<ChatUser>> observer);

	List<ChatMessage> getChatMessages(ChatUser contact, Observer<List<ChatMessage>> observer);

	List<IrcMessage> getIrcMessages(Observer<List<IrcMessage>> observer);
}

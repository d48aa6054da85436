// The one DriverService: REST calls to the dispatch server at CommonSettings.API.REST, and the signed-in
// session (server's login answer, password, token, state, operation, last position) kept in the
// shared preferences CommonSettings.NAME so it survives a restart.
package com.zenvobex.android.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.JsonObject;
import com.ivory.Exceptions;
import com.technorides.common.application.CommonSettings;
import com.technorides.common.users.UserInfo;
import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.model.driver.FullDriverState.DriverState;
import com.zenvobex.android.taxista.genericdriver.Settings;
import com.zenvobex.android.taxista.genericdriver.model.ChatMessage;
import com.zenvobex.android.taxista.genericdriver.model.ChatUser;
import com.zenvobex.android.taxista.genericdriver.model.IrcMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import me.android.tools.reflect.Async.Observer;

public class DriverServiceImpl implements DriverService {

	/**
	 * Preference keys. TOKEN, STATE, OPID, LAT and LNG double as property or query names in
	 * outgoing messages. LOGIN holds the server's whole login answer as JSON text, and PASSWORD
	 * holds the password given to login.
	 */
	private static final String LOGIN = "login", PASSWORD = "password", TOKEN = "token", STATE = "state",
			OPID = "opid", LAT = "lat", LNG = "lng";

	/**
	 * One shared instance, replaced only when a call arrives with a different application context.
	 */
	private static DriverServiceImpl sInstance;

	private final Context mContext;
	private final SharedPreferences mPrefs;
	private Credentials mCredentials;
	/**
	 * Mirrors the TOKEN preference. It is null while signed out.
	 */
	private String mToken;

	/**
	 * The application context is used when there is one, so callers from different activities get
	 * the same object. The lock makes racing first calls build only one instance.
	 */
	public static synchronized DriverServiceImpl getInstance(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (sInstance == null || sInstance.mContext != app) sInstance = new DriverServiceImpl(app);
		return sInstance;
	}

	private DriverServiceImpl(Context context) {
		mContext = context;
		mPrefs = context.getSharedPreferences(CommonSettings.NAME, Context.MODE_PRIVATE);
		// Loading the stored session here lets the app, after a restart, act as signed in without
		// a new login.
		restoreSession();
	}

	// ---- session ----

	@Override
	public UserInfo userInfo() {
		return getCredentials();
	}

	@Override
	public synchronized Credentials getCredentials() {
		return mCredentials;
	}

	@Override
	public synchronized void restoreSession() {
		// The token and the credentials are restored separately. A LOGIN value that fails to parse
		// leaves the credentials null even though the token may still be set.
		mToken = mPrefs.getString(TOKEN, null);
		mCredentials = null;
		String login = mPrefs.getString(LOGIN, null);
		if (login != null) {
			try {
				// The password is null if it was never stored. The credentials are still built.
				mCredentials = credentials(new JSONObject(login), mPrefs.getString(PASSWORD, null));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void clearSession() {
		// The token is copied under the lock so that the logout call below can use it after the
		// fields are cleared. STATE is removed so getState reads OFFLINE. LAT and LNG are kept.
		final String token;
		synchronized (this) {
			token = mToken;
			mPrefs.edit().remove(LOGIN).remove(PASSWORD).remove(TOKEN).remove(STATE).remove(OPID).commit();
			mCredentials = null;
			mToken = null;
		}
		// The logout request runs on its own thread, outside the lock, because request blocks on
		// the network. A failure there is only printed and does not undo the local sign-out.
		if (token != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						request("POST", "/driver/logout", new QueryString(TOKEN, token), null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	@Override
	public synchronized DriverProtocol.SessionIDResponse session() {
		// A new wrapper on each call, so a caller cannot change the held token through it.
		return mToken == null ? null : new DriverProtocol.SessionIDResponse(mToken);
	}

	@Override
	public DriverProtocol.SessionIDResponse login(Credentials credentials, Observer<DriverProtocol.SessionIDResponse> observer) {
		try {
			JSONObject body = new JSONObject();
			body.put("email", credentials.getEmail());
			body.put("password", credentials.getPassword());
			body.put("rtaxi", credentials.getRtaxi());
			// json throws on any refusal, so a failed login stores nothing and keeps the previous
			// session.
			JSONObject answer = json(request("POST", "/driver/login", null, body));
			// An answer without rtaxi takes the one typed by the user, so the stored LOGIN
			// restores the same company.
			if (!answer.has("rtaxi")) answer.put("rtaxi", credentials.getRtaxi());
			Credentials creds = credentials(answer, credentials.getPassword());
			// A missing token raises a JSONException here, before anything is stored.
			String token = answer.getString(TOKEN);
			synchronized (this) {
				// commit writes synchronously, so a restart right after login still finds the
				// session. The state starts as ONLINE.
				mPrefs.edit().putString(LOGIN, answer.toString()).putString(PASSWORD, credentials.getPassword())
						.putString(TOKEN, token).putString(STATE, DriverState.ONLINE.name()).commit();
				mCredentials = creds;
				mToken = token;
			}
			return new DriverProtocol.SessionIDResponse(token);
		} catch (Exception e) {
			throw rethrow(e);
		}
	}

	/** Credentials (long constructor) from the server's login answer. */
	private static Credentials credentials(JSONObject a, String password) throws JSONException {
		// Missing string keys become "" and missing booleans become false through optString and
		// optBoolean. The integer and decimal fields become null. disputeTimeTrip is null only
		// when the key is absent.
		return new Credentials(a.optString("email"), password, a.optString("rtaxi"), a.optString("id"),
				a.optString("rtaxiId"), a.optString("firstName"), a.optString("lastName"), a.optString("plate"),
				a.optString("brandCompany"), a.optString("model"), integer(a, "pushLocationInterval"),
				integer(a, "poolingTripInTransaction"), a.optBoolean("hadPaymentRequired"), a.optBoolean("digitalRadio"),
				a.optBoolean("hadUserNumber"), a.optString("phone"), a.optString("currency"),
				a.optBoolean("previewAddressFrom"), a.optBoolean("previewAddressTo"), a.optBoolean("previewCorporate"),
				a.optBoolean("previewUserName"), a.optBoolean("previewUserPhone"), a.optBoolean("previewComment"),
				a.optBoolean("hasDriverDispatcherFunction"), a.optBoolean("isFareCalculatorActive"),
				decimal(a, "fareInitialCost"), decimal(a, "fareCostPerKm"), integer(a, "fareConfigActivateTimePerDistance"),
				integer(a, "fareConfigTimeInitialSecWait"), integer(a, "fareConfigTimeSecWait"),
				decimal(a, "fareCostTimeWaitPerXSeg"), a.optString("additionals"), a.optBoolean("isProfileEditable"),
				a.optString("country"), a.optString("adminCode"), a.optString("countryCode"), a.optBoolean("useAdminCode"),
				a.optBoolean("isChatEnabled"), a.has("disputeTimeTrip") ? a.getLong("disputeTimeTrip") : null,
				a.optBoolean("driverShowScheduleTrips"));
	}

	/**
	 * A missing key or a JSON null gives null. A value that is not a number throws a
	 * JSONException.
	 */
	private static Integer integer(JSONObject a, String key) throws JSONException {
		return a.isNull(key) ? null : a.getInt(key);
	}

	private static Float decimal(JSONObject a, String key) throws JSONException {
		// The value is narrowed from double to float, so 12.5 becomes 12.5f. A missing key or a
		// JSON null gives null.
		return a.isNull(key) ? null : (float) a.getDouble(key);
	}

	@Override
	public Void register(UserInfo info, Observer<Void> observer) {
		try {
			JSONObject body = new JSONObject();
			body.put("email", info.getEmail());
			body.put("password", info.getPassword());
			// Falls back to the company built into the app when the form supplied no rtaxi.
			body.put("rtaxi", info.getRtaxi() != null ? info.getRtaxi() : Settings.COMPANY.getRtaxi(mContext));
			body.put("firstName", info.getFirstName());
			body.put("lastName", info.getLastName());
			body.put("phone", info.getPhone());
			// Vehicle fields are sent only for Credentials. Any other UserInfo registers without
			// them.
			if (info instanceof Credentials) {
				body.put("plate", ((Credentials) info).plate);
				body.put("brandCompany", ((Credentials) info).brandCompany);
				body.put("model", ((Credentials) info).model);
			}
			call("POST", "/driver/register", null, body);
			return null;
		} catch (JSONException e) {
			throw rethrow(e);
		}
	}

	@Override
	public Bitmap getPhoto(Observer<Bitmap> observer) {
		// With no session there is no request, and the result is null.
		if (session() == null) return null;
		try {
			Response res = request("GET", "/driver/photo", auth(), null);
			// A 404 means the driver has no photo, and it returns null instead of failing.
			if (res.code == 404) return null;
			check(res);
			// decodeByteArray returns null for bytes that are not an image.
			return BitmapFactory.decodeByteArray(res.body, 0, res.body.length);
		} catch (Exception e) {
			throw rethrow(e);
		}
	}

	@Override
	public synchronized DriverState getState() {
		// Defaults to OFFLINE. A stored name that is not a DriverState constant makes valueOf
		// throw IllegalArgumentException.
		return DriverState.valueOf(mPrefs.getString(STATE, DriverState.OFFLINE.name()));
	}

	@Override
	public synchronized void setState(DriverState state) {
		mPrefs.edit().putString(STATE, state.name()).commit();
	}

	@Override
	public synchronized void setOpId(String opId) {
		mPrefs.edit().putString(OPID, opId).commit();
	}

	@Override
	public synchronized String getOpId() {
		return mPrefs.getString(OPID, null);
	}

	@Override
	public synchronized DriverProtocol.Position locationSp() {
		// Both keys must exist. Coordinates are stored as strings because SharedPreferences has no
		// double type, so the "0" defaults below are never reached.
		if (!mPrefs.contains(LAT) || !mPrefs.contains(LNG)) return null;
		return new DriverProtocol.Position(Double.parseDouble(mPrefs.getString(LAT, "0")),
				Double.parseDouble(mPrefs.getString(LNG, "0")));
	}

	// ---- socket messages ----

	private JsonObject driverMessage(String action) {
		// The base of every socket message. The id and rtaxi are added only while credentials
		// exist, and the state is read from preferences on each call.
		JsonObject m = new JsonObject();
		m.addProperty("action", action);
		Credentials c = getCredentials();
		if (c != null) {
			m.addProperty("id", c.getId());
			m.addProperty("rtaxi", c.getRtaxiId());
		}
		m.addProperty(TOKEN, mToken);
		m.addProperty(STATE, getState().name());
		return m;
	}

	@Override
	public String getLocationJson(double latitude, double longitude, boolean inTransaction) {
		return getLocationJson(latitude, longitude, inTransaction, null);
	}

	@Override
	public String getLocationJson(double latitude, double longitude, boolean inTransaction, String opId) {
		synchronized (this) {
			// The position is stored before the message is built, so locationSp returns this
			// position even if sending it fails later. For example, (-34.6, -58.4) is stored as
			// "-34.6" and "-58.4".
			mPrefs.edit().putString(LAT, String.valueOf(latitude)).putString(LNG, String.valueOf(longitude)).commit();
		}
		JsonObject m = locationMessage(inTransaction, opId);
		m.addProperty(LAT, latitude);
		m.addProperty(LNG, longitude);
		return m.toString();
	}

	@Override
	public String getLocationJson(boolean inTransaction) {
		return getLocationJson(inTransaction, null);
	}

	@Override
	public String getLocationJson(boolean inTransaction, String opId) {
		return locationMessage(inTransaction, opId).toString();
	}

	private JsonObject locationMessage(boolean inTransaction, String opId) {
		JsonObject m = driverMessage("driver/UpdateLocation");
		m.addProperty("inTransaction", inTransaction);
		// opid is added only when given. The overloads without it pass null.
		if (opId != null) m.addProperty(OPID, opId);
		return m;
	}

	@Override
	public String pongDriverJson() {
		return driverMessage("driver/Pong").toString();
	}

	// ---- REST calls ----

	@Override
	public JSONObject getPendingOperationsTotal(Observer<JSONObject> observer) {
		// auth() adds the token, so a signed-out call sends an empty token.
		return call("GET", "/driver/operations/pending", auth(), null);
	}

	@Override
	public JSONObject getQueueOperations(String page, Observer<JSONObject> observer) {
		// With token abc and page "2", the query becomes token=abc&page=2.
		return call("GET", "/driver/operations/queue", auth().add("page", page), null);
	}

	@Override
	public JSONObject createTrip(JSONObject addressFrom, Observer<JSONObject> observer) {
		return call("POST", "/driver/trip", auth(), addressFrom);
	}

	@Override
	public JSONObject getBalance(Observer<JSONObject> observer) {
		return call("GET", "/driver/balance", auth(), null);
	}

	/** The answer carries its own status (200 paid, 403 insufficient credit), which the caller reads. */
	@Override
	public JSONObject balancePayment(Observer<JSONObject> observer) {
		try {
			Response res = request("POST", "/driver/balance/pay", auth(), null);
			// Any status other than 403 goes through json, so other non-2xx answers are thrown.
			if (res.code != 403) return json(res);
			// A 403 body that is not a JSON object ends in a JSONException, passed on like any
			// other failure.
			JSONObject refused = new JSONObject(new String(res.body, "UTF-8"));
			refused.put("status", 403);
			return refused;
		} catch (Exception e) {
			throw rethrow(e);
		}
	}

	@Override
	public JSONObject getInvoicesHistory(String page, Observer<JSONObject> observer) {
		return call("GET", "/driver/invoices", auth().add("page", page), null);
	}

	@Override
	public JSONObject getReceiptsHistory(String page, Observer<JSONObject> observer) {
		return call("GET", "/driver/receipts", auth().add("page", page), null);
	}

	@Override
	public JSONObject getOperationHistory(String page, Observer<JSONObject> observer) {
		return call("GET", "/driver/operations/history", auth().add("page", page), null);
	}

	@Override
	public JSONObject getScheduledOperations(String page, Observer<JSONObject> observer) {
		return call("GET", "/driver/operations/scheduled", auth().add("page", page), null);
	}

	@Override
	public Void acceptPendingScheduledOperation(long id, Observer<Void> observer) {
		// The answer is checked and then discarded.
		call("POST", "/driver/operations/scheduled/accept", auth().add("id", id), null);
		return null;
	}

	@Override
	public Void rejectPendingScheduledOperation(long id, Observer<Void> observer) {
		call("POST", "/driver/operations/scheduled/reject", auth().add("id", id), null);
		return null;
	}

	// ---- HTTP ----

	static class Response {
		/**
		 * The HTTP status code and the raw body bytes. The body is empty when the server sent
		 * none.
		 */
		int code;
		byte[] body;
	}

	/**
	 * Synchronized so the token is read consistently with the session methods. A null token
	 * becomes "token=" because QueryString writes null as an empty value.
	 */
	private synchronized QueryString auth() {
		return new QueryString(TOKEN, mToken);
	}

	private static JSONObject call(String method, String path, QueryString query, JSONObject body) {
		try {
			return json(request(method, path, query, body));
		} catch (Exception e) {
			throw rethrow(e);
		}
	}

	/** Hands a checked failure (ResponseStatusException, IOException) on unchanged: Async gives it to onError. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		// The cast is erased at run time, so the original throwable is thrown as is. The declared
		// return type lets callers write "throw rethrow(e)".
		throw (T) t;
	}

	static Response request(String method, String path, QueryString query, JSONObject body) throws Exception {
		// A query, when given, is appended after "?". A null query leaves the URL bare.
		String url = CommonSettings.API.REST + path + (query != null ? "?" + query : "");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Waits up to 10 seconds to connect and up to 15 seconds for each read.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(15000);
		conn.setRequestMethod(method);
		try {
			// Only POST writes a body. A null body is sent as zero bytes.
			if ("POST".equals(method)) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write((body != null ? body.toString() : "").getBytes("UTF-8"));
				out.close();
			}
			Response res = new Response();
			res.code = conn.getResponseCode();
			// For a status of 400 or more, HttpURLConnection's getInputStream throws, so the error
			// stream is read instead. That stream can be null, so a null check follows.
			InputStream in = res.code < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (in != null) {
				byte[] b = new byte[4096];
				for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
				in.close();
			}
			res.body = buf.toByteArray();
			return res;
		} finally {
			// Disconnects in every case, including when writing or reading throws.
			conn.disconnect();
		}
	}

	/** A refusal (non-2xx, or an answer carrying "error") becomes ResponseStatusException with the server's status. */
	private static void check(Response res) throws Exception {
		// Any 2xx status passes. Anything else is turned into a thrown ResponseStatusException.
		if (res.code >= 200 && res.code < 300) return;
		throw refusal(res.code, new String(res.body, "UTF-8"));
	}

	private static Exceptions.ResponseStatusException refusal(int code, String text) {
		int status = code;
		String message = text;
		try {
			JSONObject err = new JSONObject(text);
			// A JSON body can override both status and message. For example, HTTP 400 with
			// {"status":422,"error":"bad"} gives 422 and "bad".
			status = err.optInt("status", code);
			message = err.optString("error", text);
		} catch (JSONException e) {
			// not JSON: keep the HTTP status
		}
		return new Exceptions.ResponseStatusException(status, message);
	}

	private static JSONObject json(Response res) throws Exception {
		check(res);
		String text = new String(res.body, "UTF-8");
		// An empty body counts as an empty object, so for example a 204 answer yields {}.
		JSONObject answer = new JSONObject(text.isEmpty() ? "{}" : text);
		// Even a 200 answer holding "error" is a refusal. Its status is 200 unless the body
		// carries its own.
		if (answer.has("error")) throw refusal(res.code, text);
		return answer;
	}

	// ---- chat (served by the dispatch server's ChatRelay) ----

	@Override
	public List<ChatUser> getChatContacts(Observer<List<ChatUser>> observer) {
		try {
			// The answer must hold a "rows" array, or a JSONException is thrown.
			return chatUsers(json(request("GET", "/chat/contacts", auth(), null)).getJSONArray("rows"));
		} catch (Exception e) {
			throw rethrow(e);
		}
	}

	@Override
	public List<ChatUser> getChatConversations(Observer<List<ChatUser>> observer) {
		try {
			return chatUsers(json(request("GET", "/chat/conversations", auth(), null)).getJSONArray("rows"));
		} catch (Exception e) {
			throw rethrow(e);
		}
	}

	@Override
	public List<ChatMessage> getChatMessages(ChatUser contact, Observer<List<ChatMessage>> observer) {
		try {
			// Messages are fetched for one contact, identified by its id and type_user together.
			JSONArray rows = json(request("GET", "/chat/messages",
					auth().add("id", contact.getId()).add("type_user", contact.getTypeUser()), null)).getJSONArray("rows");
			List<ChatMessage> list = new ArrayList<ChatMessage>();
			for (int i = 0; i < rows.length(); i++)
				list.add(ChatMessage.fromJson(new ChatMessage(), rows.getJSONObject(i)));
			return list;
		} catch (Exception e) {
			throw rethrow(e);
		}
	}

	@Override
	public List<IrcMessage> getIrcMessages(Observer<List<IrcMessage>> observer) {
		try {
			// group=1 asks for group messages. These are parsed into IrcMessage objects through
			// the same fromJson as ChatMessage, then cast.
			JSONArray rows = json(request("GET", "/chat/messages", auth().add("group", 1), null)).getJSONArray("rows");
			List<IrcMessage> list = new ArrayList<IrcMessage>();
			for (int i = 0; i < rows.length(); i++)
				list.add((IrcMessage) ChatMessage.fromJson(new IrcMessage(), rows.getJSONObject(i)));
			return list;
		} catch (Exception e) {
			throw rethrow(e);
		}
	}

	private static List<ChatUser> chatUsers(JSONArray rows) throws JSONException {
		List<ChatUser> list = new ArrayList<ChatUser>();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			// An integer "id" is required in each row. last_message and date are null when absent,
			// and the names and type are "".
			list.add(new ChatUser().setId(row.getInt("id")).setFirstName(row.optString("first_name"))
					.setLastName(row.optString("last_name")).setTypeUser(row.optString("type_user"))
					.setLastMessage(row.optString("last_message", null)).setDate(row.optString("date", null)));
		}
		return list;
	}
}

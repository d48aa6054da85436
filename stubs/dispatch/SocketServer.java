// Dispatch-server replacement, socket side: the drivers' websocket (/driver?id=..&token=..) on the HTTP port + 1.
// Keeps each driver's position and state, offers trips and assigns them, confirms each driver action after moving
// the operation's state, runs the queues and relays radio messages; the operator side (what operators and passengers
// do) is POST /operator/<command> with a JSON body on the HTTP side and the same as public Java methods.
package dispatch;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class SocketServer extends WebSocketServer {

	static final String[] OPTIONS = {"luggage", "smoker", "messaging", "airConditioning", "pet",
			"specialAssistant", "airport", "invoice", "vip"};

	private final DispatchServer server;
	private final Store store;
	private final Map<String, WebSocket> byDriver = new ConcurrentHashMap<String, WebSocket>();
	private final Map<WebSocket, String> byConn = new ConcurrentHashMap<WebSocket, String>();
	private final Map<WebSocket, String> tokens = new ConcurrentHashMap<WebSocket, String>();
	private final Map<Long, Set<String>> offered = new ConcurrentHashMap<Long, Set<String>>();
	/** Per trip in transaction: km run, start time (ms), last latitude and longitude. */
	private final Map<Long, double[]> meters = new ConcurrentHashMap<Long, double[]>();
	private final Set<Long> queueTimers = Collections.synchronizedSet(new HashSet<Long>());
	private final Set<String> unread = Collections.synchronizedSet(new LinkedHashSet<String>());
	/** Every message the drivers sent, oldest first, each with "from" (the driver id) added. */
	public final List<JsonObject> received = Collections.synchronizedList(new ArrayList<JsonObject>());
	private final AtomicLong messageIds = new AtomicLong();
	private final CountDownLatch started = new CountDownLatch(1);
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "dispatch-timer");
			t.setDaemon(true);
			return t;
		}
	});

	public SocketServer(DispatchServer server, int port) {
		super(new InetSocketAddress("127.0.0.1", port));
		setReuseAddr(true);
		this.server = server;
		this.store = server.store;
		server.context("/operator/", false, new DispatchServer.Handler() {
			public Object handle(DispatchServer.Call c) {
				return operator(c);
			}
		});
	}

	@Override
	public void start() {
		super.start();
		try {
			// Java-WebSocket's own start() launches the server thread and returns at once; this
			// override then blocks until onStart counts the latch down or 5 seconds pass, and it
			// returns without any error even if the server has not started by then.
			started.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void stop() {
		timer.shutdownNow();
		try {
			super.stop(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		System.err.println("socket error: " + ex);
	}

	// ---- drivers' connections ----

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		Map<String, String> q;
		URI uri;
		try {
			uri = URI.create(handshake.getResourceDescriptor());
			q = DispatchServer.parseQuery(uri.getRawQuery());
		} catch (IOException | IllegalArgumentException e) {
			conn.close(CloseFrame.POLICY_VALIDATION, "bad request");
			return;
		}
		Store.Account a = store.accountForToken(q.get("token"));
		if (!"/driver".equals(uri.getPath()) || a == null || store.driver(a.id) != a || !a.id.equals(q.get("id"))) {
			conn.close(CloseFrame.POLICY_VALIDATION, "invalid session");
			return;
		}
		byDriver.put(a.id, conn);
		byConn.put(conn, a.id);
		tokens.put(conn, q.get("token"));
		Double lat = num(q.get("lat")), lng = num(q.get("lng"));
		if (lat != null && lng != null) {
			synchronized (store) {
				a.lat = lat;
				a.lng = lng;
			}
		}
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		String id = byConn.remove(conn);
		tokens.remove(conn);
		if (id != null && byDriver.remove(id, conn)) {
			synchronized (store) {
				Store.Account a = store.driver(id);
				if (a != null) a.state = "OFFLINE";
			}
		}
	}

	public boolean isConnected(String driverId) {
		WebSocket c = byDriver.get(driverId);
		return c != null && c.isOpen();
	}

	/** Ids of the messages sent to drivers that no driver has acknowledged yet. */
	public Set<String> unreadMessageIds() {
		synchronized (unread) {
			return new LinkedHashSet<String>(unread);
		}
	}

	public void sendToDriver(String driverId, JsonObject msg) {
		WebSocket c = driverId == null ? null : byDriver.get(driverId);
		if (c == null || !c.isOpen()) return;
		if (!msg.has("message_id")) msg.addProperty("message_id", "m" + messageIds.incrementAndGet());
		unread.add(msg.get("message_id").getAsString());
		c.send(msg.toString());
	}

	public void sendToCompanyDrivers(String rtaxiId, JsonObject msg, String exceptDriverId) {
		if (rtaxiId != null && !rtaxiId.equals(rtaxiId())) return;
		for (String id : new ArrayList<String>(byDriver.keySet()))
			if (!id.equals(exceptDriverId)) sendToDriver(id, msg.deepCopy());
	}

	@Override
	public void onMessage(WebSocket conn, String text) {
		String driverId = byConn.get(conn);
		JsonObject m;
		try {
			m = JsonParser.parseString(text).getAsJsonObject();
		} catch (RuntimeException e) {
			return;
		}
		if (driverId == null) return;
		JsonObject logged = m.deepCopy();
		logged.addProperty("from", driverId);
		received.add(logged);
		String action = str(m, "action") == null ? "" : str(m, "action");
		String verb = action.substring(action.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
		long opid = opid(m);
		switch (verb) {
			case "readmessage":
				unread.remove(str(m, "message_id"));
				break;
			case "accepttrip":
			case "assigntrip":
				accept(driverId, opid);
				break;
			case "holdinguser":
			case "ringuser":
			case "intransactiontrip":
			case "finishtrip":
			case "canceltrip":
			case "setamount":
				tripAction(driverId, verb, action, opid, m);
				break;
			case "getoperation":
				sendToDriver(driverId, current(driverId));
				break;
			case "addtoqueue":
				addToQueue(driverId, opid);
				break;
			case "jointoqueue":
				joinToQueue(driverId, opid);
				break;
			case "alertnewaudiobroadcast":
				relayAudio(driverId, m);
				break;
			case "sendmessage":
				if (server.chat != null) server.chat.onSendMessage(driverId, m);
				break;
			default:
				// Position pushes; pong, SendSms, PaymentStarted and ackMessageReceived are only kept in received.
				if (verb.contains("location") || (m.has("lat") && m.has("lng"))) position(driverId, m);
				break;
		}
	}

	private void position(String driverId, JsonObject m) {
		Double lat = num(str(m, "lat")), lng = num(str(m, "lng"));
		JsonElement s = m.get("state");
		if (s != null && s.isJsonObject()) s = s.getAsJsonObject().get("state");
		Long trip = null;
		synchronized (store) {
			Store.Account a = store.driver(driverId);
			if (a == null) return;
			if (s != null && s.isJsonPrimitive()) a.state = s.getAsString();
			if (lat != null && lng != null) {
				a.lat = lat;
				a.lng = lng;
			}
			for (Store.Operation o : store.operations)
				if (driverId.equals(o.driver) && "INTRANSACTION".equals(o.status)) trip = o.id;
		}
		double[] meter = trip == null ? null : meters.get(trip);
		if (meter == null || lat == null || lng == null) return;
		if (!Double.isNaN(meter[2])) meter[0] += km(meter[2], meter[3], lat, lng);
		meter[2] = lat;
		meter[3] = lng;
		if (Boolean.TRUE.equals(store.company.isFareCalculatorActive)) fareCalculator(trip);
	}

	// ---- the trip ----

	/** Offers a new (pending, unassigned) operation to every connected driver who is free. */
	public void offerTrip(long operationId) {
		JsonObject op;
		Set<String> to = Collections.synchronizedSet(new LinkedHashSet<String>());
		synchronized (store) {
			Store.Operation o = store.operation(operationId);
			if (o == null || o.driver != null || !"PENDING".equals(o.status)) return;
			op = opJson(o);
			for (String id : byDriver.keySet()) {
				Store.Account a = store.driver(id);
				if (a != null && "ONLINE".equals(a.state) && !o.rejectedBy.contains(id)) to.add(id);
			}
		}
		offered.put(operationId, to);
		for (String id : new ArrayList<String>(to)) {
			JsonObject m = new JsonObject();
			m.addProperty("action", "trip/NewTrip");
			m.add("operation", op.deepCopy());
			sendToDriver(id, m);
		}
	}

	private void accept(String driverId, long opid) {
		JsonObject op = null;
		synchronized (store) {
			Store.Operation o = store.operation(opid);
			if (o != null && o.driver == null && ("PENDING".equals(o.status) || "IN_QUEUE".equals(o.status))) {
				o.driver = driverId;
				o.status = "ASSIGNEDTAXI";
				op = opJson(o);
			}
		}
		Set<String> others = offered.remove(opid);
		if (op == null) sendToDriver(driverId, notice("trip/AnotherDriverAssigned", opid));
		else assigned(driverId, opid, op, others);
	}

	private void assigned(String driverId, long opid, JsonObject op, Collection<String> others) {
		JsonObject m = notice("trip/AcceptTrip", opid);
		m.add("operation", op);
		sendToDriver(driverId, m);
		if (others != null)
			for (String d : new ArrayList<String>(others))
				if (!d.equals(driverId)) sendToDriver(d, notice("trip/AnotherDriverAssigned", opid));
	}

	/** Moves the driver's operation and confirms with the same action. */
	private void tripAction(String driverId, String verb, String action, long opid, JsonObject m) {
		JsonObject reply = notice(action, opid);
		synchronized (store) {
			Store.Operation o = store.operation(opid);
			if (o == null || !driverId.equals(o.driver)) return;
			if (verb.equals("holdinguser") || verb.equals("ringuser")) {
				o.status = "HOLDINGUSER";
			} else if (verb.equals("intransactiontrip")) {
				o.status = "INTRANSACTION";
				meters.put(o.id, new double[]{0, System.currentTimeMillis(), Double.NaN, Double.NaN});
			} else if (verb.equals("canceltrip")) {
				o.status = "CANCELED";
			} else {
				if (verb.equals("setamount")) o.amount = amount(m);
				o.status = "COMPLETED";
			}
			reply.addProperty("id", o.id);
			reply.addProperty("status", o.status);
			if (o.amount != null && !verb.equals("canceltrip")) reply.addProperty("amount", o.amount);
		}
		sendToDriver(driverId, reply);
	}

	/** The amount sent plus its additionals (a JSON array of {type, amount}). */
	static double amount(JsonObject m) {
		Double total = num(str(m, "amount"));
		double sum = total == null ? 0 : total;
		String extras = str(m, "additionals");
		if (extras != null && extras.trim().startsWith("[")) {
			for (JsonElement e : JsonParser.parseString(extras).getAsJsonArray()) {
				Double a = num(str(e.getAsJsonObject(), "amount"));
				if (a != null) sum += a;
			}
		}
		return Math.round(sum * 100) / 100.0;
	}

	/** Answer to getOperation: the driver's operation in progress, if any. */
	private JsonObject current(String driverId) {
		JsonObject reply = new JsonObject();
		reply.addProperty("action", "getOperation");
		String now = Store.now();
		synchronized (store) {
			for (Store.Operation o : store.operations) {
				boolean going = "ASSIGNEDTAXI".equals(o.status) || "HOLDINGUSER".equals(o.status) || o.status.startsWith("INTRANSACTION");
				if (driverId.equals(o.driver) && going && (o.executionTime == null || o.executionTime.compareTo(now) <= 0)) {
					reply.add("operation", opJson(o));
					break;
				}
			}
		}
		return reply;
	}

	// ---- queues ----

	private long disputeTime() {
		synchronized (store) {
			return store.company.disputeTimeTrip != null ? store.company.disputeTimeTrip : 30000;
		}
	}

	/** A driver takes a pending trip into its queue: the others are told, and the queue is decided after the dispute time. */
	private void addToQueue(String driverId, long opid) {
		synchronized (store) {
			Store.Operation o = store.operation(opid);
			if (o == null || o.driver != null || !("PENDING".equals(o.status) || "IN_QUEUE".equals(o.status))) return;
			if (!"IN_QUEUE".equals(o.status)) {
				o.status = "IN_QUEUE";
				o.queuedAt = System.currentTimeMillis();
				o.queue.clear();
			}
			if (!o.queue.contains(driverId)) o.queue.add(driverId);
		}
		scheduleQueue(opid);
		sendToDriver(driverId, notice("driver/JoinToQueue", opid));
		sendToCompanyDrivers(rtaxiId(), notice("driver/AcceptQueue", opid), driverId);
	}

	private void joinToQueue(String driverId, long opid) {
		synchronized (store) {
			Store.Operation o = store.operation(opid);
			if (o == null || o.driver != null || !"IN_QUEUE".equals(o.status)
					|| System.currentTimeMillis() - o.queuedAt >= disputeTime()) return;
			if (!o.queue.contains(driverId)) o.queue.add(driverId);
		}
		scheduleQueue(opid);
		sendToDriver(driverId, notice("driver/JoinToQueue", opid));
	}

	private void scheduleQueue(final long opid) {
		if (!queueTimers.add(opid)) return;
		long delay;
		synchronized (store) {
			delay = Math.max(0, store.operation(opid).queuedAt + disputeTime() - System.currentTimeMillis());
		}
		timer.schedule(new Runnable() {
			public void run() {
				queueTimers.remove(opid);
				resolveQueue(opid);
			}
		}, delay, TimeUnit.MILLISECONDS);
	}

	/** The first driver of the queue gets the trip; the rest are told another driver got it. */
	public void resolveQueue(long opid) {
		String winner;
		JsonObject op;
		List<String> others;
		synchronized (store) {
			Store.Operation o = store.operation(opid);
			if (o == null || o.driver != null || !"IN_QUEUE".equals(o.status) || o.queue.isEmpty()) return;
			winner = o.queue.get(0);
			o.driver = winner;
			o.status = "ASSIGNEDTAXI";
			op = opJson(o);
			others = new ArrayList<String>(o.queue);
		}
		assigned(winner, opid, op, others);
	}

	// ---- radio ----

	private void relayAudio(String driverId, JsonObject m) {
		JsonObject out = m.deepCopy();
		out.addProperty("driver", driverId);
		if (!out.has("operator")) out.addProperty("operator", "");
		out.addProperty("sender_name", name(store.driver(driverId)));
		sendToCompanyDrivers(rtaxiId(), out, driverId);
	}

	/** A voice message from an operator to one driver, or to all of them when driverId is null. */
	public void alertNewAudio(String driverId, String operatorId, String filename, String base64) {
		Store.Account op = null;
		synchronized (store) {
			for (Store.Account a : store.operators)
				if (a.id.equals(operatorId)) op = a;
		}
		JsonObject m = new JsonObject();
		m.addProperty("action", "operator/AlertNewAudio");
		m.addProperty("operator", operatorId);
		m.addProperty("driver", "");
		m.addProperty("sender_name", op != null ? name(op) : "Operator");
		m.addProperty("filename", filename);
		m.addProperty("bytes", base64);
		toOneOrAll(driverId, m);
	}

	// ---- operator side ----

	/** A new operation from an operator, offered to the free drivers; returns its id. */
	public long newTrip(Store.Operation o) {
		o.status = "PENDING";
		o.driver = null;
		synchronized (store) {
			store.addOperation(o);
		}
		offerTrip(o.id);
		return o.id;
	}

	/** A cancel by the passenger or the company ("passenger" or "company"). */
	public void cancelTrip(long opid, String by) {
		String driver;
		synchronized (store) {
			Store.Operation o = store.operation(opid);
			if (o == null) return;
			o.status = "CANCELED";
			driver = o.driver;
		}
		offered.remove(opid);
		sendToDriver(driver, notice(by + "/CancelTrip", opid));
	}

	/** A text from the operator (with its sender name) or the passenger ("operator" or "passenger"). */
	public void sms(String driverId, String from, String senderName, String text) {
		JsonObject m = new JsonObject();
		m.addProperty("action", from + "/SendSms");
		m.addProperty("message", text);
		if (!"passenger".equals(from)) m.addProperty("sender_name", senderName != null ? senderName : "Operator");
		sendToDriver(driverId, m);
	}

	public void paymentStarted(long opid, String paymentMethod) {
		JsonObject m = notice("passenger/PaymentStarted", opid);
		m.addProperty("opid", String.valueOf(opid));
		m.addProperty("payment_method", paymentMethod);
		m.addProperty("token", UUID.randomUUID().toString());
		m.addProperty("payment_id", String.valueOf(store.newId()));
		sendToDriver(driverOf(opid), m);
	}

	/** The card payment's outcome ("authorised", "refused", ...) with the trip amount in cents. */
	public void creditTransactionFinished(long opid, String transactionStatus) {
		Double amount;
		synchronized (store) {
			Store.Operation o = store.operation(opid);
			amount = o == null ? null : o.amount;
		}
		JsonObject m = notice("operator/CreditTransactionFinished", opid);
		m.addProperty("transaction_status", transactionStatus);
		m.addProperty("amount", String.format(Locale.ROOT, "%03d", Math.round((amount == null ? 0 : amount) * 100)));
		sendToDriver(driverOf(opid), m);
	}

	/** Position in a parking's queue; 0 or less means the driver left it. */
	public void parking(String driverId, String name, int position) {
		JsonObject m = new JsonObject();
		m.addProperty("action", "operator/Parking");
		m.addProperty("name", name);
		m.addProperty("queue_position", position);
		sendToDriver(driverId, m);
	}

	/** Fare so far from the trip's meter and the company's fare settings. */
	public void fareCalculator(long opid) {
		double[] meter = meters.get(opid);
		double km = meter == null ? 0 : meter[0];
		double secs = meter == null ? 0 : (System.currentTimeMillis() - meter[1]) / 1000.0;
		Store.Company c = store.company;
		double distance, time = 0;
		synchronized (store) {
			distance = orZero(c.fareInitialCost) + km * orZero(c.fareCostPerKm);
			double wait = secs - (c.fareConfigTimeInitialSecWait == null ? 0 : c.fareConfigTimeInitialSecWait);
			if (wait > 0 && c.fareConfigTimeSecWait != null && c.fareConfigTimeSecWait > 0)
				time = Math.floor(wait / c.fareConfigTimeSecWait) * orZero(c.fareCostTimeWaitPerXSeg);
		}
		fareCalculator(opid, time, distance);
	}

	public void fareCalculator(long opid, double timeCost, double distanceCost) {
		JsonObject m = notice("operator/FareCalculator", opid);
		m.addProperty("TIME", Math.round(timeCost * 100) / 100.0);
		m.addProperty("DISTANCE", Math.round(distanceCost * 100) / 100.0);
		sendToDriver(driverOf(opid), m);
	}

	/** Clears the trip's amount and asks the driver to enter it again. */
	public void resetAmount(long opid) {
		synchronized (store) {
			Store.Operation o = store.operation(opid);
			if (o == null) return;
			o.amount = null;
		}
		sendToDriver(driverOf(opid), notice("operator/ResetAmount", opid));
	}

	public void ping(String driverId) {
		JsonObject m = new JsonObject();
		m.addProperty("action", "server/Ping");
		m.addProperty("token", UUID.randomUUID().toString());
		toOneOrAll(driverId, m);
	}

	/** Tells each connected driver the ids of the operations open to it. */
	public void newOperationsNotice() {
		for (String id : new ArrayList<String>(byDriver.keySet())) {
			StringBuilder ids = new StringBuilder();
			synchronized (store) {
				Store.Account a = store.driver(id);
				for (Store.Operation o : store.operations)
					if (a != null && o.executionTime == null && server.open(o, a))
						ids.append(ids.length() > 0 ? "," : "").append(o.id);
			}
			JsonObject m = new JsonObject();
			m.addProperty("action", "operator/NewOperations");
			m.addProperty("operations", ids.toString());
			sendToDriver(id, m);
		}
	}

	/** Closes the driver's socket; 3000 (session ended) and 3001 (attack) also end its session. */
	public void closeDriver(String driverId, int code) {
		WebSocket c = byDriver.get(driverId);
		if (c == null) return;
		if (code == 3000 || code == 3001) store.closeSession(tokens.get(c));
		c.close(code, code == 3001 ? "attack detected" : "session ended");
	}

	/** The connected drivers with their state and position. */
	public JsonArray drivers() {
		JsonArray all = new JsonArray();
		synchronized (store) {
			for (String id : byDriver.keySet()) {
				Store.Account a = store.driver(id);
				if (a == null) continue;
				JsonObject d = new JsonObject();
				d.addProperty("id", a.id);
				d.addProperty("name", name(a));
				d.addProperty("state", a.state);
				d.addProperty("lat", a.lat);
				d.addProperty("lng", a.lng);
				all.add(d);
			}
		}
		return all;
	}

	private Object operator(DispatchServer.Call c) {
		String cmd = c.exchange.getRequestURI().getPath().substring("/operator/".length());
		JsonObject res = new JsonObject();
		switch (cmd) {
			case "drivers":
				return drivers();
			case "newTrip":
				res.addProperty("id", newTrip(new Gson().fromJson(c.body != null ? c.body : new JsonObject(), Store.Operation.class)));
				break;
			case "cancel":
				cancelTrip(opid(c), def(c.param("by"), "passenger"));
				break;
			case "sms":
				sms(c.param("driver") != null ? c.param("driver") : driverOf(opid(c)), def(c.param("from"), "operator"),
						c.param("sender_name"), def(c.param("message"), ""));
				break;
			case "paymentStarted":
				paymentStarted(opid(c), def(c.param("payment_method"), "CASH"));
				break;
			case "creditTransactionFinished":
				creditTransactionFinished(opid(c), def(c.param("transaction_status"), "authorised"));
				break;
			case "parking":
				parking(c.param("driver"), def(c.param("name"), ""), (int) number(c, "queue_position"));
				break;
			case "fareCalculator":
				if (c.param("TIME") != null) fareCalculator(opid(c), number(c, "TIME"), number(c, "DISTANCE"));
				else fareCalculator(opid(c));
				break;
			case "resetAmount":
				resetAmount(opid(c));
				break;
			case "ping":
				ping(c.param("driver"));
				break;
			case "newOperations":
				newOperationsNotice();
				break;
			case "alertNewAudio":
				alertNewAudio(c.param("driver"), c.param("operator"), def(c.param("filename"), "operator.3gp"), def(c.param("bytes"), ""));
				break;
			case "close":
				closeDriver(c.param("driver"), (int) number(c, "code"));
				break;
			default:
				throw new DispatchServer.Refusal(404, 404, "unknown operator command: " + cmd);
		}
		res.addProperty("ok", true);
		return res;
	}

	// ---- helpers ----

	private void toOneOrAll(String driverId, JsonObject m) {
		if (driverId != null) sendToDriver(driverId, m);
		else sendToCompanyDrivers(rtaxiId(), m, null);
	}

	private JsonObject opJson(Store.Operation o) {
		JsonObject j = store.operationJson(o);
		JsonObject opts = j.has("options") ? j.getAsJsonObject("options") : new JsonObject();
		for (String k : OPTIONS)
			if (!opts.has(k)) opts.addProperty(k, false);
		j.add("options", opts);
		return j;
	}

	private static JsonObject notice(String action, long opid) {
		JsonObject m = new JsonObject();
		m.addProperty("action", action);
		m.addProperty("opid", opid);
		return m;
	}

	private String driverOf(long opid) {
		synchronized (store) {
			Store.Operation o = store.operation(opid);
			return o == null ? null : o.driver;
		}
	}

	private String rtaxiId() {
		synchronized (store) {
			return store.company.rtaxiId;
		}
	}

	private static String name(Store.Account a) {
		return a == null ? "" : ((a.firstName == null ? "" : a.firstName) + " " + (a.lastName == null ? "" : a.lastName)).trim();
	}

	private static long opid(JsonObject m) {
		for (String k : new String[]{"opid", "operation_id"}) {
			Double d = num(str(m, k));
			if (d != null) return d.longValue();
		}
		return -1;
	}

	private static long opid(DispatchServer.Call c) {
		return (long) number(c, "opid");
	}

	private static double number(DispatchServer.Call c, String name) {
		Double d = num(c.param(name));
		if (d == null) throw new DispatchServer.Refusal(400, 400, name + " missing");
		return d;
	}

	private static String str(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
	}

	private static Double num(String s) {
		try {
			return s == null ? null : Double.valueOf(s.trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String def(String s, String d) {
		return s == null || s.isEmpty() ? d : s;
	}

	private static double orZero(Float v) {
		return v == null ? 0 : v;
	}

	private static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(h));
	}
}

// Dispatch-server replacement: the chat side. Relays the app's SendMessage to one receiver (type 1) or
// to the company's drivers (type 0) as messenger/NewMessage, keeps what it relayed and serves contacts,
// conversations and a conversation's messages over REST.
package dispatch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChatRelay {

	public static final String DRIVER = "TAXISTA", OPERATOR = "OPERADOR";

	private final DispatchServer server;
	private final List<JsonObject> messages = new ArrayList<JsonObject>();

	public ChatRelay(DispatchServer server) {
		this.server = server;
		server.context("/chat/contacts", true, new DispatchServer.Handler() {
			public Object handle(DispatchServer.Call c) {
				return contacts(c.account);
			}
		});
		server.context("/chat/conversations", true, new DispatchServer.Handler() {
			public Object handle(DispatchServer.Call c) {
				return conversations(c.account);
			}
		});
		server.context("/chat/messages", true, new DispatchServer.Handler() {
			public Object handle(DispatchServer.Call c) {
				if ("1".equals(c.param("group"))) return rows(group());
				String id = c.param("id"), type = c.param("type_user");
				if (id == null) throw new DispatchServer.Refusal(400, 1, "contact missing");
				return rows(between(c.account, id, type == null ? DRIVER : type));
			}
		});
	}

	/** A SendMessage from a connected driver. */
	public void onSendMessage(String senderDriverId, JsonObject message) {
		Store.Account sender = server.store.driver(senderDriverId);
		if (sender != null) relay(sender, DRIVER, message);
	}

	/** Stores the message with its sender and date and delivers it; returns what was delivered. */
	public JsonObject relay(Store.Account sender, String senderType, JsonObject message) {
		JsonObject m = new JsonObject();
		m.addProperty("action", "messenger/NewMessage");
		int type = message.has("type") ? message.get("type").getAsInt() : 1;
		m.addProperty("type", type);
		m.addProperty("sender_id", Integer.parseInt(sender.id));
		m.addProperty("sender_type", senderType);
		m.addProperty("sender_name", name(sender));
		String rtaxiId;
		synchronized (server.store) {
			rtaxiId = server.store.company.rtaxiId;
		}
		m.addProperty("rtaxi_id", rtaxiId);
		String receiverId = null, receiverType = null;
		if (type == 1) {
			receiverId = str(message, "receiver_id");
			receiverType = message.has("type_user") ? str(message, "type_user") : DRIVER;
			if (receiverId == null || account(receiverId, receiverType) == null) return null;
			m.addProperty("receiver_id", Integer.parseInt(receiverId));
			m.addProperty("type_user", receiverType);
		}
		m.addProperty("filename", message.has("filename") ? str(message, "filename") : "");
		m.addProperty("bytes", message.has("bytes") ? str(message, "bytes") : "");
		m.addProperty("type_message", message.has("type_message") ? message.get("type_message").getAsInt() : 1);
		m.addProperty("date", Store.now());
		synchronized (messages) {
			messages.add(m);
		}
		if (server.sockets != null) {
			if (type != 1)
				server.sockets.sendToCompanyDrivers(rtaxiId, m.deepCopy(), DRIVER.equals(senderType) ? sender.id : null);
			else if (DRIVER.equals(receiverType))
				server.sockets.sendToDriver(receiverId, m.deepCopy());
		}
		return m;
	}

	/** The company's enabled drivers other than the caller, then its operators. */
	JsonObject contacts(Store.Account me) {
		List<JsonObject> all = new ArrayList<JsonObject>();
		synchronized (server.store) {
			for (Store.Account a : server.store.drivers)
				if (a.enabled && a != me) all.add(contact(a, DRIVER));
			for (Store.Account a : server.store.operators)
				if (a != me) all.add(contact(a, OPERATOR));
		}
		return rows(all);
	}

	/** One row per contact the caller exchanged messages with, newest first, with the last message. */
	JsonObject conversations(Store.Account me) {
		Map<String, JsonObject> byContact = new LinkedHashMap<String, JsonObject>();
		String meType = type(me);
		for (JsonObject m : all()) {
			if (m.get("type").getAsInt() != 1) continue;
			String id, type;
			if (m.get("sender_id").getAsString().equals(me.id) && meType.equals(str(m, "sender_type"))) {
				id = str(m, "receiver_id");
				type = str(m, "type_user");
			} else if (m.get("receiver_id").getAsString().equals(me.id) && meType.equals(str(m, "type_user"))) {
				id = str(m, "sender_id");
				type = str(m, "sender_type");
			} else continue;
			Store.Account a = account(id, type);
			if (a == null) continue;
			JsonObject row = contact(a, type);
			row.addProperty("last_message", m.get("type_message").getAsInt() == 1 ? str(m, "bytes") : str(m, "filename"));
			row.addProperty("type_message", m.get("type_message").getAsInt());
			row.addProperty("date", str(m, "date"));
			byContact.remove(type + id);
			byContact.put(type + id, row);
		}
		List<JsonObject> rows = new ArrayList<JsonObject>(byContact.values());
		java.util.Collections.reverse(rows);
		return rows(rows);
	}

	/** The one-to-one messages between the caller and a contact, oldest first. */
	List<JsonObject> between(Store.Account me, String id, String type) {
		String meType = type(me);
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject m : all()) {
			if (m.get("type").getAsInt() != 1) continue;
			String s = str(m, "sender_id") + str(m, "sender_type"), r = str(m, "receiver_id") + str(m, "type_user");
			if ((s.equals(me.id + meType) && r.equals(id + type)) || (r.equals(me.id + meType) && s.equals(id + type)))
				rows.add(m);
		}
		return rows;
	}

	/** The company's group messages, oldest first. */
	List<JsonObject> group() {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject m : all())
			if (m.get("type").getAsInt() != 1) rows.add(m);
		return rows;
	}

	private List<JsonObject> all() {
		synchronized (messages) {
			return new ArrayList<JsonObject>(messages);
		}
	}

	private String type(Store.Account a) {
		synchronized (server.store) {
			return server.store.operators.contains(a) ? OPERATOR : DRIVER;
		}
	}

	private Store.Account account(String id, String type) {
		synchronized (server.store) {
			if (DRIVER.equals(type)) return server.store.driver(id);
			for (Store.Account o : server.store.operators)
				if (o.id.equals(id)) return o;
			return null;
		}
	}

	private static JsonObject contact(Store.Account a, String type) {
		JsonObject j = new JsonObject();
		j.addProperty("id", Integer.parseInt(a.id));
		j.addProperty("first_name", a.firstName);
		j.addProperty("last_name", a.lastName);
		j.addProperty("type_user", type);
		return j;
	}

	private static String name(Store.Account a) {
		return ((a.firstName == null ? "" : a.firstName) + " " + (a.lastName == null ? "" : a.lastName)).trim();
	}

	private static String str(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static JsonObject rows(List<JsonObject> all) {
		JsonArray rows = new JsonArray();
		for (JsonObject j : all) {
			JsonObject row = j.deepCopy();
			row.remove("action");
			rows.add(row);
		}
		JsonObject res = new JsonObject();
		res.add("rows", rows);
		return res;
	}
}

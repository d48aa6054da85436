// Dispatch-server replacement: a small loopback program standing in for the taxi company's server.
// REST side (JDK HttpServer, JSON by Gson) for sign-in, registration, photo, version document, lists
// and money; the socket side is SocketServer on the HTTP port + 1, the chat REST side is ChatRelay.
package dispatch;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class DispatchServer {

	public static final int PAGE_SIZE = 10;

	public final Store store;
	public final HttpServer http;
	public SocketServer sockets;
	public ChatRelay chat;

	/** A refusal: the HTTP status and the status number the app maps (ERR_MESSAGES). */
	public static class Refusal extends RuntimeException {
		public final int http, status;

		public Refusal(int http, int status, String message) {
			super(message);
			this.http = http;
			this.status = status;
		}
	}

	/** One REST call: method, path, query parameters, JSON body and the caller's account. */
	public static class Call {
		public HttpExchange exchange;
		public Map<String, String> query;
		public JsonObject body;
		public Store.Account account;

		public String param(String name) {
			if (query.containsKey(name)) return query.get(name);
			JsonElement e = body != null ? body.get(name) : null;
			return e == null || e.isJsonNull() ? null : e.getAsString();
		}
	}

	public interface Handler {
		/** Returns the JSON answer (sent as 200), or throws Refusal. */
		Object handle(Call call) throws IOException;
	}

	private DispatchServer(Store store, int httpPort) throws IOException {
		this.store = store;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		register();
	}

	public static DispatchServer start(int httpPort) throws IOException {
		return start(Store.load(), httpPort);
	}

	public static DispatchServer start(Store store, int httpPort) throws IOException {
		DispatchServer server = new DispatchServer(store, httpPort);
		server.http.start();
		server.sockets = new SocketServer(server, httpPort + 1);
		server.sockets.start();
		server.chat = new ChatRelay(server);
		return server;
	}

	public void stop() {
		try {
			if (sockets != null) sockets.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		start(port);
		System.out.println("dispatch server on 127.0.0.1:" + port + " (socket " + (port + 1) + ")");
	}

	/** The version code served by /version; tests raise it to offer an update. */
	public void setVersionCode(int code) {
		synchronized (store) {
			store.company.versionCode = code;
		}
	}

	// ---- plumbing ----

	/** Registers a context whose calls need a valid token (parameter "token") when authed. */
	public void context(String path, final boolean authed, final Handler handler) {
		http.createContext(path, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				int code = 200;
				Object answer;
				try {
					Call call = new Call();
					call.exchange = ex;
					call.query = parseQuery(ex.getRequestURI().getRawQuery());
					String text = readAll(ex.getRequestBody());
					if (text.trim().startsWith("{")) {
						call.body = JsonParser.parseString(text).getAsJsonObject();
					} else if (!text.trim().isEmpty()) {
						call.query.putAll(parseQuery(text.trim()));
					}
					if (authed) {
						call.account = store.accountForToken(call.param("token"));
						if (call.account == null) throw new Refusal(401, 3, "invalid token");
					}
					answer = handler.handle(call);
				} catch (Refusal r) {
					code = r.http;
					JsonObject err = new JsonObject();
					err.addProperty("status", r.status);
					err.addProperty("error", r.getMessage());
					answer = err;
				} catch (RuntimeException e) {
					e.printStackTrace();
					code = 500;
					JsonObject err = new JsonObject();
					err.addProperty("status", 500);
					err.addProperty("error", String.valueOf(e));
					answer = err;
				}
				byte[] bytes;
				if (answer instanceof byte[]) {
					bytes = (byte[]) answer;
					ex.getResponseHeaders().set("Content-Type", "image/png");
				} else {
					bytes = new Gson().toJson(answer).getBytes("UTF-8");
					ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				}
				ex.sendResponseHeaders(code, bytes.length);
				OutputStream out = ex.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
	}

	static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
		return buf.toString("UTF-8");
	}

	static Map<String, String> parseQuery(String q) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (q == null || q.isEmpty()) return map;
		for (String pair : q.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) map.put(URLDecoder.decode(pair, "UTF-8"), "");
			else map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	static int page(Call c) {
		try {
			return Math.max(0, Integer.parseInt(c.param("page")));
		} catch (Exception e) {
			return 0;
		}
	}

	static JsonObject rows(List<JsonObject> all, int page) {
		JsonArray rows = new JsonArray();
		for (int i = page * PAGE_SIZE; i < Math.min(all.size(), (page + 1) * PAGE_SIZE); i++) rows.add(all.get(i));
		JsonObject res = new JsonObject();
		res.add("rows", rows);
		res.addProperty("page", page);
		res.addProperty("total", all.size());
		return res;
	}

	static long id(Call c) {
		try {
			return Long.parseLong(c.param("id"));
		} catch (Exception e) {
			throw new Refusal(400, 120, "operation id missing");
		}
	}

	/** Newest first by created date. */
	static void newestFirst(List<Store.Operation> ops) {
		Collections.sort(ops, new Comparator<Store.Operation>() {
			public int compare(Store.Operation a, Store.Operation b) {
				return String.valueOf(b.createdDate).compareTo(String.valueOf(a.createdDate));
			}
		});
	}

	// ---- the REST calls ----

	private void register() {
		context("/driver/login", false, new Handler() {
			public Object handle(Call c) {
				return login(c.param("email"), c.param("password"), c.param("rtaxi"));
			}
		});
		context("/driver/logout", true, new Handler() {
			public Object handle(Call c) {
				store.closeSession(c.param("token"));
				return new JsonObject();
			}
		});
		context("/driver/register", false, new Handler() {
			public Object handle(Call c) {
				return registerDriver(c);
			}
		});
		context("/driver/photo", true, new Handler() {
			public Object handle(Call c) throws IOException {
				return photo(c.account);
			}
		});
		context("/version", false, new Handler() {
			public Object handle(Call c) {
				JsonObject v = new JsonObject();
				synchronized (store) {
					v.addProperty("version_code", store.company.versionCode);
					v.addProperty("version_name", store.company.versionName);
					v.addProperty("content", store.company.updateContent);
				}
				return v;
			}
		});
		context("/driver/operations/pending", true, new Handler() {
			public Object handle(Call c) {
				JsonArray regular = new JsonArray(), delayed = new JsonArray();
				synchronized (store) {
					for (Store.Operation o : store.operations) {
						if (!open(o, c.account)) continue;
						if (o.executionTime == null) regular.add(o.id);
						else delayed.add(o.id);
					}
				}
				JsonObject res = new JsonObject();
				res.add("operations", regular);
				res.add("delay_operations", delayed);
				return res;
			}
		});
		context("/driver/operations/queue", true, new Handler() {
			public Object handle(Call c) {
				List<JsonObject> all = new ArrayList<JsonObject>();
				long now = System.currentTimeMillis();
				synchronized (store) {
					for (Store.Operation o : store.operations) {
						if (o.executionTime != null || o.driver != null) continue;
						if (!"IN_QUEUE".equals(o.status) && !"PENDING".equals(o.status)) continue;
						JsonObject row = store.operationJson(o);
						row.addProperty("queueDate", now - o.queuedAt);
						all.add(row);
					}
				}
				return rows(all, page(c));
			}
		});
		context("/driver/operations/history", true, new Handler() {
			public Object handle(Call c) {
				List<Store.Operation> ops = new ArrayList<Store.Operation>();
				synchronized (store) {
					for (Store.Operation o : store.operations)
						if (c.account.id.equals(o.driver) && ("COMPLETED".equals(o.status) || "CANCELED".equals(o.status)))
							ops.add(o);
				}
				return rows(json(ops), page(c));
			}
		});
		context("/driver/operations/scheduled", true, new Handler() {
			public Object handle(Call c) {
				List<Store.Operation> ops = new ArrayList<Store.Operation>();
				synchronized (store) {
					for (Store.Operation o : store.operations) {
						if (o.executionTime == null || "COMPLETED".equals(o.status) || "CANCELED".equals(o.status)) continue;
						if (c.account.id.equals(o.driver) || open(o, c.account)) ops.add(o);
					}
				}
				return rows(json(ops), page(c));
			}
		});
		context("/driver/operations/scheduled/accept", true, new Handler() {
			public Object handle(Call c) {
				synchronized (store) {
					Store.Operation o = scheduled(c);
					if (o.driver != null && !o.driver.equals(c.account.id))
						throw new Refusal(409, 122, "already taken");
					o.driver = c.account.id;
					o.status = "ASSIGNEDTAXI";
					return store.operationJson(o);
				}
			}
		});
		context("/driver/operations/scheduled/reject", true, new Handler() {
			public Object handle(Call c) {
				synchronized (store) {
					Store.Operation o = scheduled(c);
					if (c.account.id.equals(o.driver)) {
						o.driver = null;
						o.status = "PENDING";
					}
					if (!o.rejectedBy.contains(c.account.id)) o.rejectedBy.add(c.account.id);
					return store.operationJson(o);
				}
			}
		});
		context("/driver/balance/pay", true, new Handler() {
			public Object handle(Call c) {
				return pay(c.account);
			}
		});
		context("/driver/balance", true, new Handler() {
			public Object handle(Call c) {
				JsonObject res = new JsonObject();
				synchronized (store) {
					res.addProperty("credit", c.account.credit);
					res.addProperty("debit", store.debit(c.account.id));
				}
				return res;
			}
		});
		context("/driver/invoices", true, new Handler() {
			public Object handle(Call c) {
				List<JsonObject> all = new ArrayList<JsonObject>();
				Gson gson = new Gson();
				synchronized (store) {
					for (Store.Invoice i : store.invoices) {
						if (!c.account.id.equals(i.driver)) continue;
						JsonObject row = gson.toJsonTree(i).getAsJsonObject();
						row.addProperty("id", i.invoiceId);
						row.addProperty("createdDate", i.chargesDate);
						all.add(row);
					}
				}
				Collections.reverse(all);
				return rows(all, page(c));
			}
		});
		context("/driver/receipts", true, new Handler() {
			public Object handle(Call c) {
				List<JsonObject> all = new ArrayList<JsonObject>();
				Gson gson = new Gson();
				synchronized (store) {
					for (Store.Receipt r : store.receipts)
						if (c.account.id.equals(r.driver)) all.add(gson.toJsonTree(r).getAsJsonObject());
				}
				Collections.reverse(all);
				return rows(all, page(c));
			}
		});
		context("/driver/trip", true, new Handler() {
			public Object handle(Call c) {
				return createTrip(c);
			}
		});
	}

	/** An unassigned, pending or queued operation of the company that this driver has not turned down. */
	boolean open(Store.Operation o, Store.Account a) {
		return o.driver == null && ("PENDING".equals(o.status) || "IN_QUEUE".equals(o.status))
				&& !o.rejectedBy.contains(a.id);
	}

	Store.Operation scheduled(Call c) {
		Store.Operation o = store.operation(id(c));
		if (o == null || o.executionTime == null) throw new Refusal(404, 122, "operation does not exist");
		return o;
	}

	List<JsonObject> json(List<Store.Operation> ops) {
		newestFirst(ops);
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (Store.Operation o : ops) all.add(store.operationJson(o));
		return all;
	}

	public JsonObject login(String email, String password, String rtaxi) {
		if (email == null || email.isEmpty()) throw new Refusal(400, 113, "email empty");
		synchronized (store) {
			Store.Account a = store.driverByEmail(email);
			if (a == null || rtaxi == null || !rtaxi.equalsIgnoreCase(store.company.rtaxi))
				throw new Refusal(404, 104, "unknown account");
			if (!a.password.equals(password)) throw new Refusal(410, 410, "wrong password");
			if (!a.enabled) throw new Refusal(412, 412, "account disabled");
			Store.Company co = store.company;
			JsonObject res = new Gson().toJsonTree(co).getAsJsonObject();
			for (String k : new String[]{"name", "versionCode", "versionName", "updateContent"}) res.remove(k);
			res.addProperty("token", store.openSession(a));
			res.addProperty("id", a.id);
			res.addProperty("email", a.email);
			res.addProperty("firstName", a.firstName);
			res.addProperty("lastName", a.lastName);
			res.addProperty("phone", a.phone);
			res.addProperty("plate", a.plate);
			res.addProperty("brandCompany", a.brandCompany);
			res.addProperty("model", a.model);
			res.addProperty("hasDriverDispatcherFunction", Boolean.TRUE.equals(a.hasDriverDispatcherFunction));
			res.addProperty("driverShowScheduleTrips", Boolean.TRUE.equals(a.driverShowScheduleTrips));
			res.addProperty("isChatEnabled", Boolean.TRUE.equals(a.isChatEnabled));
			res.addProperty("companyName", co.name);
			return res;
		}
	}

	JsonObject registerDriver(Call c) {
		String email = c.param("email"), password = c.param("password");
		if (email == null || email.isEmpty()) throw new Refusal(400, 109, "email empty");
		if (password == null || password.length() < 5) throw new Refusal(400, 3, "password too short");
		String rtaxi = c.param("rtaxi");
		synchronized (store) {
			if (rtaxi != null && !rtaxi.equalsIgnoreCase(store.company.rtaxi)) throw new Refusal(404, 1, "unknown company");
			if (store.driverByEmail(email) != null) throw new Refusal(409, 101, "email already registered");
			Store.Account a = new Store.Account();
			a.email = email;
			a.password = password;
			a.firstName = c.param("firstName");
			a.lastName = c.param("lastName");
			a.phone = c.param("phone");
			a.plate = c.param("plate") != null ? c.param("plate") : "";
			a.brandCompany = c.param("brandCompany") != null ? c.param("brandCompany") : "";
			a.model = c.param("model") != null ? c.param("model") : "";
			store.addDriver(a);
			JsonObject res = new JsonObject();
			res.addProperty("id", a.id);
			res.addProperty("email", a.email);
			return res;
		}
	}

	/** A 96x96 PNG: the driver's initials on a colour taken from the name. */
	byte[] photo(Store.Account a) throws IOException {
		String name = (a.firstName == null ? "" : a.firstName) + " " + (a.lastName == null ? "" : a.lastName);
		if (name.trim().isEmpty()) throw new Refusal(404, 404, "no photo");
		String initials = "";
		for (String part : name.trim().split("\\s+")) initials += Character.toUpperCase(part.charAt(0));
		BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.5f, 0.8f));
		g.fillRect(0, 0, 96, 96);
		try {
			g.setColor(Color.WHITE);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 36));
			g.drawString(initials, (96 - g.getFontMetrics().stringWidth(initials)) / 2, 60);
		} catch (Throwable noFonts) {
			// a host without fonts gets the plain colour
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** Settles the unpaid invoices from the credit when it covers them (200), else 403. */
	JsonObject pay(Store.Account a) {
		synchronized (store) {
			double debit = store.debit(a.id);
			JsonObject res = new JsonObject();
			if (debit > a.credit) throw new Refusal(403, 403, "insufficient credit");
			for (Store.Invoice i : store.invoices)
				if (a.id.equals(i.driver)) i.status = "PAID";
			a.credit -= debit;
			res.addProperty("status", 200);
			res.addProperty("paid", debit);
			res.addProperty("credit", a.credit);
			res.addProperty("debit", 0);
			return res;
		}
	}

	/** A new operation from the address the driver dictated, then offered to online drivers. */
	JsonObject createTrip(Call c) {
		JsonObject addr = c.body;
		if (addr == null || !addr.has("street") || addr.get("street").getAsString().trim().isEmpty())
			throw new Refusal(400, 121, "address from empty");
		Store.Operation o = new Store.Operation();
		o.placeFrom.street = addr.get("street").getAsString();
		o.placeFrom.streetNumber = str(addr, "number");
		o.placeFrom.floor = str(addr, "floor");
		o.placeFrom.appartment = str(addr, "apartment");
		try {
			o.placeFrom.lat = Double.parseDouble(str(addr, "lat"));
			o.placeFrom.lng = Double.parseDouble(str(addr, "lng"));
		} catch (NumberFormatException e) {
			throw new Refusal(400, 9, "invalid address");
		}
		o.user.firstName = c.account.firstName;
		o.user.lastName = c.account.lastName;
		o.user.phone = c.account.phone == null ? "" : c.account.phone;
		o.comments = "";
		JsonObject res;
		synchronized (store) {
			store.addOperation(o);
			res = store.operationJson(o);
		}
		if (sockets != null) sockets.offerTrip(o.id);
		return res;
	}

	static String str(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}
}

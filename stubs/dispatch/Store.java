// Dispatch-server replacement: the server's data (company, accounts, sessions, operations, invoices,
// receipts), seeded from stubs/dispatch/seed.json (or the file named by -Ddispatch.seed). Thread-safe.
package dispatch;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Store {

	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static class Company {
		public String rtaxiId, rtaxi, name, currency, country, countryCode, adminCode, additionals;
		public Boolean useAdminCode, hadPaymentRequired, hadUserNumber, digitalRadio, isProfileEditable;
		public Boolean previewAddressFrom, previewAddressTo, previewCorporate, previewUserName, previewUserPhone, previewComment;
		public Boolean isFareCalculatorActive;
		public Float fareInitialCost, fareCostPerKm, fareCostTimeWaitPerXSeg;
		public Integer fareConfigActivateTimePerDistance, fareConfigTimeInitialSecWait, fareConfigTimeSecWait;
		public Integer pushLocationInterval, poolingTripInTransaction;
		public Long disputeTimeTrip;
		public int versionCode;
		public String versionName, updateContent;
	}

	public static class Account {
		public String id, email, password, firstName, lastName, phone, plate, brandCompany, model;
		public boolean enabled = true;
		public Boolean hasDriverDispatcherFunction, driverShowScheduleTrips, isChatEnabled;
		public double credit;
		// Live data, not seeded: last reported state and position.
		public String state = "OFFLINE";
		public Double lat, lng;
	}

	public static class Place {
		public String street = "", streetNumber = "", floor = "", appartment = "";
		public double lat, lng;
	}

	public static class Person {
		public String firstName = "", lastName = "", phone = "", companyName = "";
		public boolean isCC;
	}

	public static class Operation {
		public long id;
		public String status = "PENDING";
		public String driver;
		public String createdDate, executionTime;
		public Double amount;
		public String comments = "";
		public Place placeFrom = new Place(), placeTo = new Place();
		public Person user = new Person();
		public long queuedAt;
		public List<String> queue = new ArrayList<String>();
		public List<String> rejectedBy = new ArrayList<String>();
		public Map<String, Boolean> options;
	}

	public static class Invoice {
		public int invoiceId;
		public String driver, status, customerNotes, chargesDate, dueDate;
		public double subTotal, adjustment, total;
	}

	/** A corporate trip credited to the driver: the trip's summary (HistoryItem's keys) and its charges. */
	public static class Receipt {
		public long id;
		public String driver, chargesDate, paidDate, createdDate;
		public double subTotal, adjustment, total;
		public Place placeFrom = new Place();
		public Person user = new Person();
	}

	static class Seed {
		Company company;
		List<Account> drivers, operators;
		List<Operation> operations;
		List<Invoice> invoices;
		List<Receipt> receipts;
	}

	public final Company company;
	public final List<Account> drivers;
	public final List<Account> operators;
	public final List<Operation> operations;
	public final List<Invoice> invoices;
	public final List<Receipt> receipts;
	private final Map<String, String> sessions = new HashMap<String, String>();
	private long nextId = 1;

	public Store(Reader seed) {
		Seed s = new Gson().fromJson(seed, Seed.class);
		company = s.company;
		drivers = s.drivers != null ? s.drivers : new ArrayList<Account>();
		operators = s.operators != null ? s.operators : new ArrayList<Account>();
		operations = s.operations != null ? s.operations : new ArrayList<Operation>();
		invoices = s.invoices != null ? s.invoices : new ArrayList<Invoice>();
		receipts = s.receipts != null ? s.receipts : new ArrayList<Receipt>();
		long now = System.currentTimeMillis();
		for (Operation o : operations) {
			if (o.queuedAt == 0) o.queuedAt = now;
			nextId = Math.max(nextId, o.id + 1);
		}
		for (Receipt r : receipts) nextId = Math.max(nextId, r.id + 1);
	}

	public static Store load() {
		try {
			String path = System.getProperty("dispatch.seed", "stubs/dispatch/seed.json");
			InputStream in = new File(path).exists() ? new FileInputStream(path)
					: Store.class.getResourceAsStream("/dispatch/seed.json");
			if (in == null) throw new IllegalStateException("seed not found: " + path);
			Reader r = new InputStreamReader(in, "UTF-8");
			try {
				return new Store(r);
			} finally {
				r.close();
			}
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String now() {
		return new SimpleDateFormat(DATE_FORMAT).format(new Date());
	}

	public synchronized long newId() {
		return nextId++;
	}

	private static Account byEmail(List<Account> list, String email) {
		for (Account a : list)
			if (a.email != null && a.email.equalsIgnoreCase(email)) return a;
		return null;
	}

	public synchronized Account driverByEmail(String email) {
		return byEmail(drivers, email);
	}

	public synchronized Account operatorByEmail(String email) {
		return byEmail(operators, email);
	}

	public synchronized Account driver(String id) {
		for (Account a : drivers)
			if (a.id.equals(id)) return a;
		return null;
	}

	public synchronized Account addDriver(Account a) {
		a.id = String.valueOf(newId());
		drivers.add(a);
		return a;
	}

	public synchronized String openSession(Account a) {
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, a.id);
		return token;
	}

	/** The driver or operator holding this token, or null. */
	public synchronized Account accountForToken(String token) {
		String id = token == null ? null : sessions.get(token);
		if (id == null) return null;
		Account a = driver(id);
		if (a != null) return a;
		for (Account o : operators)
			if (o.id.equals(id)) return o;
		return null;
	}

	public synchronized void closeSession(String token) {
		sessions.remove(token);
	}

	public synchronized Operation operation(long id) {
		for (Operation o : operations)
			if (o.id == id) return o;
		return null;
	}

	public synchronized Operation addOperation(Operation o) {
		o.id = newId();
		if (o.createdDate == null) o.createdDate = now();
		o.queuedAt = System.currentTimeMillis();
		operations.add(o);
		return o;
	}

	/** An operation as the app reads it: DriverTrip's keys and HistoryItem's keys. */
	public synchronized JsonObject operationJson(Operation o) {
		JsonObject j = new Gson().toJsonTree(o).getAsJsonObject();
		j.remove("queue");
		j.remove("rejectedBy");
		j.remove("queuedAt");
		j.addProperty("lat", o.placeFrom.lat);
		j.addProperty("lng", o.placeFrom.lng);
		Account d = o.driver == null ? null : driver(o.driver);
		j.addProperty("driver_assigned", d != null ? d.firstName + " " + d.lastName : "");
		return j;
	}

	/** Sum of the driver's unpaid invoices. */
	public synchronized double debit(String driverId) {
		double sum = 0;
		for (Invoice i : invoices)
			if (driverId.equals(i.driver) && !"PAID".equals(i.status)) sum += i.total;
		return sum;
	}
}

/*
 * Serializable record of a past trip: origin and destination, creation date, amount, the user, the
 * assigned driver and an optional execution time. Most setters return this so calls can be
 * chained. The exceptions are setUser, setExecutionTime and the name setters on the nested user.
 * Date fields are stored as raw strings, and their getters return them converted by
 * Utils.parseDateLanguage. The trip category is not stored: getType derives it from the execution
 * time and the user's isCC flag.
 */
package com.zenvobex.android.taxista.genericdriver.model;

import com.zenvobex.android.taxista.genericdriver.global.Utils;

import java.io.Serializable;

public class HistoryItem implements Serializable {

	private long id;
	private HistoryItemLocation placeFrom;
	private HistoryItemLocation placeTo;
	/**
	 * Kept as received; getCreatedDate returns the converted form, not this value.
	 */
	private String createdDate;
	private double amount;
	private HistoryItemUser user;
	private String driver_assigned;
	/**
	 * Null marks a trip that is not scheduled, which getType relies on.
	 */
	private String executionTime;

	public enum TYPES {
		REGULAR, CORPORATE, SCHEDULED
	}

	public HistoryItem() {
	}

	public long getId() {
		return id;
	}

	public HistoryItem setId(long id) {
		this.id = id;
		return this;
	}

	public HistoryItemLocation getPlaceFrom() {
		return placeFrom;
	}

	public HistoryItem setPlaceFrom(HistoryItemLocation placeFrom) {
		this.placeFrom = placeFrom;
		return this;
	}

	public HistoryItemLocation getPlaceTo() {
		return placeTo;
	}

	public HistoryItem setPlaceTo(HistoryItemLocation placeTo) {
		this.placeTo = placeTo;
		return this;
	}

	public String getCreatedDate() {
		// The setter stores the raw string, so get after set does not return the same text.
		return Utils.parseDateLanguage(this.createdDate);
	}

	public HistoryItem setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
		return this;
	}

	public double getAmount() {
		return amount;
	}

	public HistoryItem setAmount(double amount) {
		this.amount = amount;
		return this;
	}

	/**
	 * Alias of getDriver_assigned.
	 */
	public String getDriverAssigned() {
		return getDriver_assigned();
	}

	public String getDriver_assigned() {
		return driver_assigned;
	}

	public HistoryItem setDriver_assigned(String driver_assigned) {
		this.driver_assigned = driver_assigned;
		return this;
	}

	/**
	 * The execution time is checked first, so a scheduled corporate trip is SCHEDULED. When
	 * executionTime is null the user must be set, or isCC() throws NullPointerException. Example:
	 * executionTime null and isCC true gives CORPORATE; both unset gives REGULAR.
	 */
	public TYPES getType() {
		return this.executionTime != null ? TYPES.SCHEDULED : this.user
				.isCC() ? TYPES.CORPORATE : TYPES.REGULAR;
	}

	public HistoryItemUser getUser() {
		return user;
	}

	/**
	 * Returns void, unlike most setters here, so it cannot be chained.
	 */
	public void setUser(HistoryItemUser user) {
		this.user = user;
	}

	public String getExecutionTime() {
		return Utils.parseDateLanguage(executionTime);
	}

	public void setExecutionTime(String executionTime) {
		this.executionTime = executionTime;
	}

	/**
	 * Street text and coordinates for one end of the trip.
	 */
	public static class HistoryItemLocation implements Serializable {

		private String street;
		private double lat;
		private double lng;

		public HistoryItemLocation() {
		}

		public String getStreet() {
			return street;
		}

		public HistoryItemLocation setStreet(String street) {
			this.street = street;
			return this;
		}

		public double getLat() {
			return lat;
		}

		public HistoryItemLocation setLat(double lat) {
			this.lat = lat;
			return this;
		}

		public double getLng() {
			return lng;
		}

		public HistoryItemLocation setLng(double lng) {
			this.lng = lng;
			return this;
		}
	}

	/**
	 * Name of the trip's user and the isCC flag that getType turns into CORPORATE.
	 */
	public static class HistoryItemUser implements Serializable {

		private String firstName;
		private String lastName;
		/**
		 * Defaults to false, which yields REGULAR when no execution time is set.
		 */
		private boolean isCC;

		public HistoryItemUser() {
		}

		public String getFirstName() {
			return firstName;
		}

		public void setFirstName(String firstName) {
			this.firstName = firstName;
		}

		public String getLastName() {
			return lastName;
		}

		public void setLastName(String lastName) {
			this.lastName = lastName;
		}

		public boolean isCC() {
			return isCC;
		}

		public HistoryItemUser setIsCC(boolean isCC) {
			this.isCC = isCC;
			return this;
		}
	}
}

/*
 * Holds one trip as a serializable value object: id, assigned driver, pickup and drop-off
 * locations, amount, passenger and two timestamps, with most setters returning the item so calls
 * can be chained. Date strings are stored exactly as received and reformatted only when read,
 * through parseDate, so getCreatedDate and getExecutionTime return display text, not the stored
 * value. getType derives the trip category from the fields, and a set execution time takes
 * precedence over the passenger's corporate flag. The nested location and passenger classes are
 * Serializable as well, so the whole item serializes as one object graph.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HistoryItem implements Serializable {

    /**
     * Pattern the stored strings must match: four-digit year, month and day, then 24-hour time
     * with seconds.
     */
    private static final String DATE_FORMAT_INPUT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Display pattern with abbreviated month name and 12-hour time plus AM/PM marker; month names
     * and the marker follow the default locale because no Locale is passed.
     */
    private static final String DATE_FORMAT_OUTPUT = "MMM d yyyy, hh:mm a";
    private long id;
    private String driver_assigned;
    private HistoryItemLocation placeFrom;
    private HistoryItemLocation placeTo;
    private String createdDate;
    private double amount;
    private HistoryItemUser user;
    private String executionTime;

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

    /**
     * Converts a stored string from the input pattern to the display pattern. dateToParseDate
     * starts as the current time, so when parse throws ParseException the stack trace is printed
     * and the current moment is formatted instead.
     */
    private String parseDate(String dateToParse) {
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_INPUT);
        Date dateToParseDate = new Date();
        try {
            dateToParseDate = formatter.parse(dateToParse);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat outputFormatter = new SimpleDateFormat(DATE_FORMAT_OUTPUT);
        return outputFormatter.format(dateToParseDate);
    }

    public String getCreatedDate() {
        return parseDate(createdDate);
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
     * Returns the same field as getDriver_assigned; both names read driver_assigned.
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

    public enum TYPES {
        REGULAR, CORPORATE, SCHEDULED
    }

    /**
     * The order of the checks decides the category: any non-null executionTime gives SCHEDULED,
     * even for a corporate passenger. Only otherwise is the passenger's isCC flag read, so user
     * must be set whenever executionTime is null.
     */
    public TYPES getType() {
        return executionTime != null ? TYPES.SCHEDULED : user.isCC ? TYPES.CORPORATE : TYPES.REGULAR;
    }

    public HistoryItemUser getUser() {
        return user;
    }

    /**
     * Unlike most setters in this class it returns void, so it ends a chain; setExecutionTime does
     * the same.
     */
    public void setUser(HistoryItemUser user) {
        this.user = user;
    }

    public String getExecutionTime() {
        return parseDate(executionTime);
    }

    public void setExecutionTime(String executionTime) {
        this.executionTime = executionTime;
    }

    public static class HistoryItemLocation implements Serializable {
        private String street;
        private double lat;
        private double lng;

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
     * isCC is read directly as a field by getType in the enclosing class, not through isCC().
     */
    public static class HistoryItemUser implements Serializable {
        private String firstName;
        private String lastName;
        private boolean isCC;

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

/*
 * Holds one receipt row that BalanceTabsActivity fills with Gson from JSON, whose keys map to
 * these fields by name. getChargesDate returns the stored charge date, reformatted from
 * "yyyy-MM-dd HH:mm:ss" into a weekday name followed by dd/MM/yyyy. Setters return the item so
 * calls can be chained.
 */
package com.zenvobex.android.taxista.genericdriver.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CorporateItem extends HistoryItem {

	private String chargesDate;
	private String paidDate;
	private double subTotal;
	private double adjustment;
	private double total;

	private static final String DATE_FORMAT_INPUT = "yyyy-MM-dd HH:mm:ss";
	private static final String DATE_FORMAT_CHARGES = "EEEE, dd/MM/yyyy";

	public double getSubTotal() {
		return subTotal;
	}

	public HistoryItem setSubTotal(double subTotal) {
		this.subTotal = subTotal;
		return this;
	}

	public double getAdjustment() {
		return adjustment;
	}

	public HistoryItem setAdjustment(double adjustment) {
		this.adjustment = adjustment;
		return this;
	}

	public double getTotal() {
		return total;
	}

	public HistoryItem setTotal(double total) {
		this.total = total;
		return this;
	}

	public String getChargesDate() {
		return parseDate(chargesDate);
	}

	public HistoryItem setChargesDate(String chargesDate) {
		this.chargesDate = chargesDate;
		return this;
	}

	public String getPaidDate() {
		return paidDate;
	}

	public HistoryItem setPaidDate(String paidDate) {
		this.paidDate = paidDate;
		return this;
	}

	/**
	 * Parses with the input pattern and formats with the charges pattern, both in the default
	 * locale. If parsing fails, the current date and time is formatted instead, because
	 * dateToParseDate starts as new Date().
	 */
	public String parseDate(String dateToParse) {

		SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_INPUT);
		Date dateToParseDate = new Date();
		try {
			dateToParseDate = formatter.parse(dateToParse);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		SimpleDateFormat chargesFormatter = new SimpleDateFormat(DATE_FORMAT_CHARGES);

		return chargesFormatter.format(dateToParseDate);

	}

}

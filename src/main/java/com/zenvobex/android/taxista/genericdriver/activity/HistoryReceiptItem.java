/*
 * Extends a history item with receipt amounts (subtotal, adjustment, total) and the charges and
 * paid dates, which are kept as plain strings and returned unformatted. Its setters return the
 * object typed as HistoryItem, so a chain after one of them reaches only HistoryItem's setters and
 * not the other receipt setters.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

public class HistoryReceiptItem extends HistoryItem {
	private double subTotal;
	private double adjustment;
	private double total;
	private String chargesDate;
	private String paidDate;

	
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
		return chargesDate;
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
}

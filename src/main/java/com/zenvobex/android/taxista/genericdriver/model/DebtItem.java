package com.zenvobex.android.taxista.genericdriver.model;

import java.text.DecimalFormat;

/**
 * Invoice entry in the trip history. Its own setters return DebtItem so calls can be
 * chained. The setters inherited from HistoryItem return HistoryItem, so any chain that needs a
 * setter from this class must call it before the inherited ones.
 */
public class DebtItem extends HistoryItem {
	private String status;
	private int invoiceId;
	private String customerNotes;
	private double subTotal;
	private double adjustment;
	private double total;
	private String chargesDate;
	private String dueDate;

	
	public String getStatus() {
		return status;
	}


	public DebtItem setStatus(String status) {
		this.status = status;
		return this;
	}


	public int getInvoiceId() {
		return invoiceId;
	}


	public DebtItem setInvoiceId(int invoiceId) {
		this.invoiceId = invoiceId;
		return this;
	}


	public String getCustomerNotes() {
		return customerNotes;
	}


	public DebtItem setCustomerNotes(String customerNotes) {
		this.customerNotes = customerNotes;
		return this;
	}


	public double getSubTotal() {
		return subTotal;
	}


	public DebtItem setSubTotal(double subTotal) {
		this.subTotal = subTotal;
		return this;
	}


	public double getAdjustment() {
		return adjustment;
	}


	public DebtItem setAdjustment(double adjustment) {
		this.adjustment = adjustment;
		return this;
	}


	public double getTotal() {
		return total;
	}


	public DebtItem setTotal(double total) {
		this.total = total;
		return this;
	}

	
	public String getChargesDate() {
		return chargesDate;
	}


	public DebtItem setChargesDate(String chargesDate) {
		this.chargesDate = chargesDate;
		return this;
	}

	
	public String getDueDate() {
		return dueDate;
	}


	public DebtItem setDueDate(String dueDate) {
		this.dueDate = dueDate;
		return this;
	}


	/** Number and total, e.g. "No. 301 - $ 30.00": the title of the invoices list's row. */
	@Override
	public String toString() {
		return "No. " + invoiceId + " - $ " + new DecimalFormat("0.00").format(total);
	}
}

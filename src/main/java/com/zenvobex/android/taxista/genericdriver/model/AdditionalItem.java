package com.zenvobex.android.taxista.genericdriver.model;

/**
 * One extra charge of the trip cost screen: an amount and its type (one of the credentials' additionals).
 */
public class AdditionalItem {

	private double amount;
	private String type;

	public AdditionalItem(double amount, String type) {
		this.amount = amount;
		this.type = type;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}

// Replacement for the maker's common library: payment method names as the server sends them, written from this project's callers.
package com.technorides.common.payment;

public class PaymentMethods {
	public static final String CASH = "CASH";
	public static final String CREDIT_CARD = "CREDIT_CARD";
}

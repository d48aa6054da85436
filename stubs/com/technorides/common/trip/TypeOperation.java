// Replacement for the maker's common library: the states of an operation (trip), written from this project's callers.
package com.technorides.common.trip;

public enum TypeOperation {
	PENDING, ASSIGNEDTAXI, HOLDINGUSER, INTRANSACTION, INTRANSACTIONRADIOTAXI, COMPLETED, CANCELED
}

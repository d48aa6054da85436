// Replacement for the maker's common library: the preset messages a driver sends the passenger, written from this project's callers.
package com.technorides.common.trip;

public enum SmsType {
	OK, WAIT, ON_MY_WAY, WAITING
}

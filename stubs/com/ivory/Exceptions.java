// Replacement for the maker's com.ivory library: the server-refusal exception, written from this project's callers.
package com.ivory;

public class Exceptions {

	public static class ResponseStatusException extends Exception {
		public final int status;

		public ResponseStatusException(int status, String message) {
			super(message);
			this.status = status;
		}
	}
}

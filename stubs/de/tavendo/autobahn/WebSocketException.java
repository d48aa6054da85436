// Replacement for the Autobahn|Android websocket library (served by no registry), written from this project's callers.
package de.tavendo.autobahn;

public class WebSocketException extends Exception {
	public WebSocketException(String message, Throwable cause) {
		super(message, cause);
	}
}

// Replacement for the maker's common library: the shared-preferences name and the dispatch server's addresses,
// all from the one "dispatch.server" setting (host:port, loopback by default; the socket listens on port + 1).
package com.technorides.common.application;

public class CommonSettings {
	public static final String NAME = "driver_settings";
	public static final String SERVER = System.getProperty("dispatch.server", "127.0.0.1:8080");

	public static class API {
		public static final String REST = "http://" + SERVER;
		public static final String HOST_SOCKET = "ws://" + SERVER.substring(0, SERVER.lastIndexOf(':')) + ":"
				+ (Integer.parseInt(SERVER.substring(SERVER.lastIndexOf(':') + 1)) + 1);
		public static final String CHECK_FOR_UPDATES_DRIVER_URL = REST + "/version";
	}
}

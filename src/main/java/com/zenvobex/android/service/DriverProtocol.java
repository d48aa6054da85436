// Values exchanged with the dispatch server: the session token and the last stored position.
package com.zenvobex.android.service;

public class DriverProtocol {

	public static class SessionIDResponse {
		public String token;

		public SessionIDResponse(String token) {
			this.token = token;
		}
	}

	public static class Position {
		private final double lat, lng;

		public Position(double lat, double lng) {
			this.lat = lat;
			this.lng = lng;
		}

		public double getLat() {
			return lat;
		}

		public double getLng() {
			return lng;
		}
	}
}

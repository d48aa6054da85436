// The driver's availability as the app shows it and sends it with each location push.
package com.zenvobex.android.model.driver;

public class FullDriverState {

	public enum DriverState {
		ONLINE, OFFLINE, INTRAVEL, SEARCHINGPASSENGER
	}

	public DriverState state;

	public FullDriverState(DriverState state) {
		this.state = state;
	}
}

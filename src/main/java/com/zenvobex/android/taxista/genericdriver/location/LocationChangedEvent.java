package com.zenvobex.android.taxista.genericdriver.location;

import android.location.Location;

import java.util.EventObject;

/**
 * A new location, fired by the source that received it.
 */
public class LocationChangedEvent extends EventObject {

	private final Location location;

	public LocationChangedEvent(Object source, Location location) {
		super(source);
		this.location = location;
	}

	public Location getLocation() {
		return location;
	}
}

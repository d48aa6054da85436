package com.zenvobex.android.taxista.genericdriver.location;

import android.location.Location;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each fired location, as one event, to every listener added. Listeners may be added or
 * removed while an event is being handed out: each dispatch walks a snapshot of the list.
 */
public class LocationEventDispatcher implements LocationSource {

	private final CopyOnWriteArrayList<LocationEventListener> listeners = new CopyOnWriteArrayList<LocationEventListener>();

	@Override
	public void addLocationListener(LocationEventListener listener) {
		if (listener != null)
			listeners.addIfAbsent(listener);
	}

	@Override
	public void removeLocationListener(LocationEventListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void fireChangeEvent(Location location) {
		LocationChangedEvent evt = new LocationChangedEvent(this, location);
		for (LocationEventListener listener : listeners) {
			listener.onLocationChanged(evt);
		}
	}
}

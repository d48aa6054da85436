/*
 * Wraps a Google Play services location client and passes each position fix on to registered
 * listeners. bind(Context) must come first: it stores the context and creates the client, and
 * connect(), isConnected() and getLocation() throw IllegalStateException until it has run. When
 * the client connects, the inner TrackerListener requests high-accuracy updates. Each fix then
 * goes from onLocationChanged through onUpdate to fireChangeEvent, which hands it to the
 * dispatcher that holds the listeners.
 */
package com.zenvobex.android.taxista.genericdriver.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.splunk.mint.Mint;

public class LocationTracker implements LocationSource {

	/**
	 * Interval for location update requests (1 second).
	 */
	public static final long UPDATE_INTERVAL = 1000L;

	/**
	 * Null until bind runs; requireContext checks mContext, which bind sets together with this
	 * client.
	 */
	private LocationClient mClient;

	/**
	 * A single instance serves as the client's connection callback, its failure listener and, once
	 * connected, its location listener.
	 */
	private TrackerListener mListener = new TrackerListener();

	private Context mContext;

	/**
	 * Holds the registered listeners; the add, remove and fire methods all delegate to it.
	 */
	private LocationEventDispatcher eventThrower = new LocationEventDispatcher();

	/**
	 * Returns this so the call can be chained; a second call replaces the client with a new one.
	 */
	public LocationSource bind(Context context) {
		mContext = context;
		mClient = new LocationClient(mContext, mListener, mListener);

		return this;
	}

	public void onConnect() {
	}

	public void onDisconnect() {
	}

	/**
	 * Called by TrackerListener for every fix, so every registered listener sees each update.
	 */
	public void onUpdate(Location location) {
		fireChangeEvent(location);
	}

	private void requireContext() {
		if (mContext == null) {
			throw new IllegalStateException(
					"LocationTracker has no Context. Call LocationTracker.bind(Context)");
		}
	}

	public void connect() {
		requireContext();

		mClient.connect();
	}

	public boolean isConnected() {
		requireContext();

		return mClient.isConnected();
	}

	/**
	 * Returns the client's last known fix; if that call throws, a reconnect is started, the
	 * exception is logged to Mint and null is returned.
	 */
	public Location getLocation() {
		Location location = null;
		requireContext();
		try {
			location = mClient.getLastLocation();
		} catch (Exception e) {
			mClient.connect();
			Mint.logException(e);

		}

		return location;
	}

	/**
	 * Does nothing; positions only arrive through the client's updates.
	 */
	public void setLocation(Location location) {
	}

	protected class TrackerListener implements
			GooglePlayServicesClient.ConnectionCallbacks,
			GooglePlayServicesClient.OnConnectionFailedListener,
			LocationListener {

		/**
		 * Callbacks for Google Play services client.
		 */
		@Override
		public void onConnected(Bundle data) {
			LocationRequest request = LocationRequest.create();
			request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			request.setInterval(UPDATE_INTERVAL);
			request.setFastestInterval(UPDATE_INTERVAL);

			// Registers this listener so fixes arrive in onLocationChanged below.
			mClient.requestLocationUpdates(request, this);

			// The hook runs after updates are requested, not before.
			LocationTracker.this.onConnect();
		}

		@Override
		public void onDisconnected() {
			LocationTracker.this.onDisconnect();
		}

		@Override
		public void onLocationChanged(Location location) {
			LocationTracker.this.onUpdate(location);
		}

		/**
		 * Connection failures are ignored: there is no retry and listeners are not told.
		 */
		@Override
		public void onConnectionFailed(ConnectionResult result) {
		}
	}

	@Override
	public void addLocationListener(LocationEventListener listener) {
		eventThrower.addLocationListener(listener);
	}

	@Override
	public void removeLocationListener(LocationEventListener listener) {
		eventThrower.removeLocationListener(listener);
	}

	/**
	 * Public, so callers can also push a location to all listeners without going through the
	 * client.
	 */
	@Override
	public void fireChangeEvent(Location location) {
		eventThrower.fireChangeEvent(location);
	}
}

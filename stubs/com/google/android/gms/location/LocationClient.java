// Stand-in for Play services (location): a client standing on the platform LocationManager. connect() reports
// onConnected on the main looper; updates come from the GPS (high accuracy) and network providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {

	private final LocationManager mManager;

	private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	private final Map<LocationListener, android.location.LocationListener> mForwarders = new HashMap<LocationListener, android.location.LocationListener>();

	private boolean mConnected;

	private boolean mConnecting;

	/**
	 * The failed listener is ignored in this stub, so onConnectionFailed is never called, unlike
	 * Play services, which reports a failed connection through it.
	 */
	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		mManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		mCallbacks = callbacks;
	}

	public void connect() {
		if (mConnected || mConnecting)
			return;
		mConnecting = true;
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mConnecting = false;
				mConnected = true;
				mCallbacks.onConnected(null);
			}
		});
	}

	public boolean isConnected() {
		return mConnected;
	}

	public Location getLastLocation() {
		requireConnected();
		Location best = null;
		for (String provider : mManager.getAllProviders()) {
			Location l = mManager.getLastKnownLocation(provider);
			if (l != null && (best == null || l.getTime() > best.getTime()))
				best = l;
		}
		return best;
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		requireConnected();
		android.location.LocationListener forwarder = mForwarders.get(listener);
		if (forwarder == null) {
			forwarder = new android.location.LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(location);
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			};
			mForwarders.put(listener, forwarder);
		}
		mManager.removeUpdates(forwarder);
		long minTime = Math.min(request.getInterval(), request.getFastestInterval());
		for (String provider : mManager.getAllProviders()) {
			if (LocationManager.NETWORK_PROVIDER.equals(provider)
					|| (LocationManager.GPS_PROVIDER.equals(provider) && request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY))
				mManager.requestLocationUpdates(provider, minTime, 0, forwarder, Looper.getMainLooper());
		}
	}

	private void requireConnected() {
		if (!mConnected)
			throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
	}
}

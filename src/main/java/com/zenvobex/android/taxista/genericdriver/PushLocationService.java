/*
 * Runs a sticky foreground service that keeps a driver connected to the dispatch WebSocket and
 * sends the current location at the interval set in the driver's credentials. A single runnable
 * reposts itself on a shared handler: until credentials exist it waits 5 seconds, and after that
 * each tick either opens the socket or pushes a location. Calls to the driver service go through
 * an executor that posts them to the same handler. Stopping the service removes the pending
 * runnable.
 */
package com.zenvobex.android.taxista.genericdriver;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zenvobex.android.model.driver.FullDriverState;
import com.zenvobex.android.service.DriverService;
import com.zenvobex.android.service.DriverServiceImpl;
import com.zenvobex.android.service.QueryString;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.splunk.mint.Mint;
import com.technorides.common.application.CommonSettings;

import de.tavendo.autobahn.WebSocketOptions;

import java.util.concurrent.Executor;

import me.android.tools.reflect.Async;

public class PushLocationService extends Service {
	private static final String TAG = "PushLocationSvc";
	DriverService mDS;

	@Override
	public void onCreate() {
		// The executor posts every wrapped call to mHandler, so service calls queue behind the
		// push runnable.
		mDS = new Async(getSyncdExecutor()).wrap(DriverService.class,
				DriverServiceImpl.getInstance(this));
		Log.i(TAG, "Created");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand: received start id " + startId + ": "
				+ intent);

		// Calling this again is harmless because startPushing posts a runnable only when none
		// exists.
		startPushing();
		startForeground(42, new Notification());

		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	/**
	 * Static, so every service instance shares the handler and the single pending runnable.
	 */
	static final Handler mHandler = new Handler();
	static Runnable mPusher;

	@Override
	public void onDestroy() {
		stopPushing();
		Log.i(TAG, "Destroyed");
	}

	/**
	 * Synchronized with stopPushing so start and stop cannot interleave on mPusher.
	 */
	private synchronized void startPushing() {
		if (mPusher == null) {
			mPusher = new PushLocationRunnable();
			mHandler.post(mPusher);
		}
	}

	private synchronized void stopPushing() {
		// Removes the pending post, and clearing mPusher lets a later start post a fresh runnable.
		mHandler.removeCallbacks(mPusher);
		mPusher = null;
	}

	class PushLocationRunnable implements Runnable {
		@Override
		public void run() {
			mDS.restoreSession();
			if (mDS.getCredentials() == null) {
				// No credentials yet; retry later.
				mHandler.postDelayed(this, 5000);
			} else {
				// Read before the push attempt so the next tick is scheduled even if pushing
				// throws.
				int repostDelay = mDS.getCredentials()
						.getPushLocationInterval();
				try {
					PushLocationService.this.pushLocation();
					Log.d(TAG, "Pushed location");
				} catch (Exception e) {
					Log.e(TAG, "Failed to push location: " + e);
					Mint.logException(e);

				} finally {
					// Reposting in finally keeps the loop alive after a failed push; failures are
					// only logged.
					mHandler.postDelayed(this, repostDelay);
				}
			}
		}
	}

	private void connectSocket() {
		// The query string carries the driver's identity, session token and app data, plus a
		// starting position when one is known.
		if (!DriverMessageHandler.mConnection.isConnected()) {
			// Connect and pass location.

			Location location = DriverApplication.getInstance().getLocation();
			mDS.restoreSession();

			final String wsuri = CommonSettings.API.HOST_SOCKET;
			QueryString qs = new QueryString("id", mDS.getCredentials().getId());
			if (mDS.getCredentials().getRtaxiId() != null) {
				qs.add("rtaxi", mDS.getCredentials().getRtaxiId());
			}

			qs.add("token", mDS.session().token);
			qs.add("email", mDS.getCredentials().getEmail());
			qs.add("firstName", mDS.getCredentials().getFirstName());
			qs.add("lastName", mDS.getCredentials().getLastName());
			qs.add("brandCompany", mDS.getCredentials().brandCompany);
			qs.add("model", mDS.getCredentials().model);

			try {
				// Version and serial lookups share one try, so a failure here is logged and the
				// connection is still attempted without the fields not yet added. A null device id
				// is sent as UNKNOWN.
				qs.add("version", getPackageManager().getPackageInfo(
						getPackageName(), 0).versionName);
				TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

				if (tManager.getDeviceId() != null) {
					qs.add("serial_number", tManager.getDeviceId());
				} else {
					qs.add("serial_number", "UNKNOWN");
				}

			} catch (Exception e) {
				Mint.logException(e);
			}

			// Latitudes of exactly 0 or 1 are not treated as a live fix, and the session's stored
			// location is used instead when present.
			if ((location != null && location.getLatitude() != 0 && location
					.getLatitude() != 1)) {
				qs.add("lat", "" + location.getLatitude());
				qs.add("lng", "" + location.getLongitude());
			} else if ((mDS.locationSp() != null)
					&& !mDS.locationSp().equals("")) {
				qs.add("lat", "" + mDS.locationSp().getLat());
				qs.add("lng", "" + mDS.locationSp().getLng());

			}

			try {

				final WebSocketOptions ws_options = new WebSocketOptions();
				ws_options.setValidateIncomingUtf8(true);
				ws_options.setTcpNoDelay(true);

				// Re-checked because the query building above takes time, and only one connect
				// should be issued.
				if (!DriverMessageHandler.mConnection.isConnected())
					DriverMessageHandler.mConnection.connect(wsuri
							+ "/driver?" + qs, DriverMessageHandler.instance(),
							ws_options);

			} catch (Exception e) {
				Mint.logException(e);

			}
		}
	}

	private void pushLocation() {
		// A tick without a connection only connects; coordinates go out on the next tick once the
		// socket is up.
		if (DriverMessageHandler.mConnection.isConnected()) {
			Location location = DriverApplication.getInstance().getLocation();

			// Counts as in a trip while travelling or while searching for a passenger.
			boolean inTransaction = mDS.getState() == FullDriverState.DriverState.INTRAVEL
					|| mDS.getState() == FullDriverState.DriverState.SEARCHINGPASSENGER;
			if (location != null) {
				socketLocation(location.getLatitude(), location.getLongitude(),
						inTransaction);
			} else {
				// Without a fix, the sender's variant that takes no coordinates is used.
				fakeLocation(inTransaction);
			}
		} else {
			connectSocket();
		}
	}

	private void socketLocation(double latitude, double longitude,
			boolean inTransaction) {
		if (DriverMessageHandler.mConnection.isConnected()) {
			DriverSocketMessageSender.getInstance(mDS).pushLocation(latitude,
					longitude, inTransaction);
		} else {
			connectSocket();
		}
	}

	private void fakeLocation(boolean inTransaction) {
		if (DriverMessageHandler.mConnection.isConnected()) {
			DriverSocketMessageSender.getInstance(mDS).pushLocation(
					inTransaction);
		} else {
			connectSocket();
		}
	}

	private Executor mHandlerExecutor = new Executor() {
		@Override
		public void execute(Runnable r) {
			mHandler.post(r);
		}

	};

	public Executor getSyncdExecutor() {
		return mHandlerExecutor;
	}

	/**
	 * Returned to every client that binds.
	 */
	private IBinder mBinder = new Binder() {
		PushLocationService getService() {
			return PushLocationService.this;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

}

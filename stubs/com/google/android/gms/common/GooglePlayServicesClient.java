// Stand-in for Play services (common): the client callback interfaces LocationClient reports through.
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

	interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}

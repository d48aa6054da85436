// Stand-in for Play services (common): plain result of a connection attempt; only the status the sources read.
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}

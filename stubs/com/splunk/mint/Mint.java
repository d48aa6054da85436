// Stand-in for the Splunk MINT crash-reporting service (not rebuilt): everything goes to the Android log.
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public class Mint {
	private static final String TAG = "Mint";

	public static void initAndStartSession(Context context, String apiKey) {
		Log.i(TAG, "session started");
	}

	public static void logEvent(String event) {
		Log.i(TAG, event);
	}

	public static void logException(Throwable error) {
		Log.w(TAG, "exception", error);
	}

	public static void logExceptionMessage(String key, String value, Throwable error) {
		Log.w(TAG, key + ": " + value, error);
	}
}

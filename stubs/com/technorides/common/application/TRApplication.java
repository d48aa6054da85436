// Replacement for the maker's common library: base Application keeping the application context, written from this project's callers.
package com.technorides.common.application;

import android.app.Application;
import android.content.Context;

public class TRApplication extends Application {
	private static Context sContext;

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = getApplicationContext();
	}

	public static Context getContext() {
		return sContext;
	}
}

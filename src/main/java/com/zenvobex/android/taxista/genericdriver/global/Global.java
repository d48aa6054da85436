/*
 * Holds process-wide static state: the current DriverFragmentActivity, a lazily created Audio
 * instance and a notifications-folder path. The connectivity check resolves its system service
 * through the stored activity, so setContext must run before isInternetAvailable is called.
 */
package com.zenvobex.android.taxista.genericdriver.global;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.zenvobex.android.taxista.genericdriver.activity.DriverFragmentActivity;
import com.zenvobex.android.taxista.genericdriver.model.Audio;

public class Global {

	private Global () {
		
	}
	
	private static DriverFragmentActivity context;
	
	private static Audio audio;
	
	private static String version;

	private static String serialNumber;
	
	/**
	 * The value ends with "/", so callers can append a file name directly.
	 */
	public static final  String AUDIO_DESTINATION_DIRECTORY 
	= Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_NOTIFICATIONS) + "/";
	
	public static void setContext( DriverFragmentActivity context) {
		Global.context = context;
	}
	
	public static DriverFragmentActivity getContext() {
		return Global.context;
	}

	public static Audio getAudio() {
		if ( Global.audio == null) {
			Global.audio = new Audio();
		}
		return Global.audio;
	}
	
	public static boolean isInternetAvailable() {
		ConnectivityManager connectivityManager = 
				(ConnectivityManager) Global.getContext().getSystemService( Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and it reports both available and connected.
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable()
                && activeNetworkInfo.isConnected();
	}
	
}

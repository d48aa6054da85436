// Replacement for the maker's common audio library: sends a finished recording over the driver's socket as
// one message with the operator, driver, rtaxi, file name and the file's bytes in Base64.
package com.technorides.common.audio;

import android.util.Base64;

import com.google.gson.JsonObject;

import de.tavendo.autobahn.WebSocketConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AudioBroadcaster {

	private final String mOperator;
	private final String mDriver;
	private final String mAction;
	private final String mRtaxi;
	private final WebSocketConnection mConnection;

	public AudioBroadcaster(String operator, String driver, String action, String rtaxi,
			WebSocketConnection connection) {
		mOperator = operator;
		mDriver = driver;
		mAction = action;
		mRtaxi = rtaxi;
		mConnection = connection;
	}

	/** Returns false when the file cannot be read or the socket is down. */
	public boolean send(File file) {
		if (mConnection == null || !mConnection.isConnected())
			return false;
		byte[] bytes = new byte[(int) file.length()];
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			int read = 0;
			while (read < bytes.length) {
				int n = in.read(bytes, read, bytes.length - read);
				if (n < 0)
					break;
				read += n;
			}
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
		JsonObject message = new JsonObject();
		message.addProperty("action", mAction);
		message.addProperty("operator", mOperator);
		message.addProperty("driver", mDriver);
		message.addProperty("rtaxi", mRtaxi);
		message.addProperty("filename", file.getName());
		message.addProperty("bytes", Base64.encodeToString(bytes, Base64.NO_WRAP));
		mConnection.sendTextMessage(message.toString());
		return true;
	}
}

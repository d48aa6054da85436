/*
 * Reads the fields of an incoming audio message: file name, sender and audio data. Each method
 * catches JSONException, logs it to Mint, prints the stack trace and returns null, so callers must
 * handle null for a missing key.
 */
package com.zenvobex.android.taxista.genericdriver.socket;

import com.splunk.mint.Mint;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayAudioMessageParser {
	// parse audio filename from json message
	public String parseFilename(JSONObject json) {

		String filename = null;
		try {
			filename = json.getString("filename");
		} catch (JSONException e) {
			Mint.logException(e);
			e.printStackTrace();
		}

		return filename;
	}

	// builds object with credentials from json message
	public Sender parseSender(JSONObject json) {
		Sender sender = null;

		try {

			// operator is checked first, so it wins when both are non-empty. Both empty gives
			// null, and a missing "operator" key throws before driver is read. Example: operator
			// "" and driver "17" gives SenderDriver(sender_name, "17").
			if (json.getString("operator").length() != 0) {
				sender = new SenderOperator(json.getString("sender_name"),
						json.getString("operator"));
			} else if (json.getString("driver").length() != 0) {
				sender = new SenderDriver(json.getString("sender_name"),
						json.getString("driver"));
			}

		} catch (JSONException e) {
			Mint.logException(e);
			e.printStackTrace();
		}

		return sender;
	}

	// returns the audio data from json message
	public String parseData(JSONObject json) {

		String data = null;
		try {
			// Returned exactly as received; no decoding happens here.
			data = json.getString("bytes");
		} catch (JSONException e) {
			Mint.logException(e);
			e.printStackTrace();
		}

		return data;
	}

}

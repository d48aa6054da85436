// Replacement for the WVersionManager update-check library, written from this project's callers. The version document
// at the content URL is JSON: {"version_code": N, "content": "text shown", "url": "optional download address"}.
// When N is above the app's versionCode an update dialog is shown; fetch errors are only logged.
package com.winsontan520.wversionmanager.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Unlike the WVersionManager library, whose dialog also has an ignore-this-version button and
 * whose remind-later choice postpones the next check, this stub's "Remind me later" only closes
 * the dialog, and no choice is remembered between checks.
 */
public class WVersionManager {
	private static final String TAG = "WVersionManager";
	private final Activity mActivity;
	private String mUrl;
	private boolean mCancelable = true;

	public WVersionManager(Activity activity) {
		mActivity = activity;
	}

	public void setVersionContentUrl(String url) {
		mUrl = url;
	}

	public void setDialogCancelable(boolean cancelable) {
		mCancelable = cancelable;
	}

	public void checkVersion() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final JSONObject doc = new JSONObject(fetch(mUrl));
					int current = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
					if (doc.getInt("version_code") > current) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								showDialog(doc.optString("content"), doc.optString("url",
										"market://details?id=" + mActivity.getPackageName()));
							}
						});
					}
				} catch (Exception e) {
					Log.d(TAG, "version check failed: " + e);
				}
			}
		}).start();
	}

	private static String fetch(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	private void showDialog(String content, final String updateUrl) {
		if (mActivity.isFinishing())
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setTitle("New update available")
				.setMessage(content).setCancelable(mCancelable)
				.setPositiveButton("Update now", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)));
						} catch (ActivityNotFoundException e) {
							Log.d(TAG, "no app opens " + updateUrl);
						}
					}
				});
		if (mCancelable)
			builder.setNegativeButton("Remind me later", null);
		builder.show();
	}
}

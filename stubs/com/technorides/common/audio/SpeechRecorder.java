// Replacement for the maker's common audio library: records the microphone with the platform MediaRecorder
// into a file of the app's cache named after the given prefix.
package com.technorides.common.audio;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.File;

public class SpeechRecorder {

	private final Context mContext;
	private final String mPrefix;
	private MediaRecorder mRecorder;
	private File mFile;

	public SpeechRecorder(Context context, String prefix) {
		mContext = context;
		mPrefix = prefix;
	}

	public boolean isRecording() {
		return mRecorder != null;
	}

	public boolean start() {
		cancel();
		mFile = new File(mContext.getCacheDir(), mPrefix + "_" + System.currentTimeMillis() + ".3gp");
		try {
			mFile.createNewFile();
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(mFile.getPath());
			mRecorder.prepare();
			mRecorder.start();
			return true;
		} catch (Exception e) {
			cancel();
			return false;
		}
	}

	/** Returns the finished recording, or null when there is none. */
	public File stop() {
		if (mRecorder == null)
			return null;
		File file = mFile;
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			file.delete();
			file = null;
		}
		mRecorder.release();
		mRecorder = null;
		mFile = null;
		return file;
	}

	public void cancel() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
			}
			mRecorder.release();
			mRecorder = null;
		}
		if (mFile != null) {
			mFile.delete();
			mFile = null;
		}
	}
}

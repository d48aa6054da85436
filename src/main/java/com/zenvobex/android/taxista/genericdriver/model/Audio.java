package com.zenvobex.android.taxista.genericdriver.model;

import android.media.MediaPlayer;
import android.util.Base64;
import android.util.Log;

import com.technorides.common.application.TRApplication;
import com.technorides.common.audio.SpeechRecorder;
import com.zenvobex.android.taxista.genericdriver.global.Global;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Chat voice messages: records one at a time (through SpeechRecorder), plays one at a time,
 * converts files to and from the Base64 text the socket carries. The shared instance comes from Global.getAudio().
 */
public class Audio {

	private static final String TAG = "Audio";

	private final SpeechRecorder recorder = new SpeechRecorder(TRApplication.getContext(), "chat");
	private MediaPlayer player;

	public Audio() {
	}

	public static String getAudioFileBytes(String path) {
		File file = new File(path);
		byte[] data = new byte[(int) file.length()];
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				int read = 0;
				while (read < data.length) {
					int n = in.read(data, read, data.length - read);
					if (n < 0)
						break;
					read += n;
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "cannot read " + path, e);
			return "";
		}
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/** Writes a received Base64 audio into AUDIO_DESTINATION_DIRECTORY; returns its path or null. */
	public static String saveAudioFile(String fileName, String base64) {
		File dir = new File(Global.AUDIO_DESTINATION_DIRECTORY);
		// Only the base name is used, so a name cannot point outside the folder.
		File file = new File(dir, new File(fileName).getName());
		try {
			dir.mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			out.write(Base64.decode(base64, Base64.DEFAULT));
			out.close();
			return file.getPath();
		} catch (Exception e) {
			Log.e(TAG, "cannot save " + fileName, e);
			return null;
		}
	}

	public boolean isRecording() {
		return recorder.isRecording();
	}

	/** Starts recording a new file; false if it cannot start. */
	public boolean startRecording() {
		return recorder.start();
	}

	/** Stops the recording; returns the file's path, or null when nothing usable was recorded. */
	public String stopRecording() {
		File file = recorder.stop();
		return file == null ? null : file.getPath();
	}

	public void play(String path) {
		stopPlaying();
		player = new MediaPlayer();
		try {
			player.setDataSource(path);
			player.prepare();
			player.start();
		} catch (Exception e) {
			Log.e(TAG, "cannot play " + path, e);
			stopPlaying();
		}
	}

	public void stopPlaying() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}

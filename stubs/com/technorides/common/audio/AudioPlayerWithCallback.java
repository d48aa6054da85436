// Replacement for the maker's common audio library: plays one audio file with the platform MediaPlayer and
// reports when it has ended.
package com.technorides.common.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

public class AudioPlayerWithCallback {

	private MediaPlayer mPlayer;

	public AudioPlayerWithCallback(Context context) {
	}

	/** Returns false when the file cannot be played; otherwise onEnd runs once playback ends. */
	public boolean play(String path, final Runnable onEnd) {
		release();
		final MediaPlayer player = new MediaPlayer();
		try {
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDataSource(path);
			player.prepare();
		} catch (Exception e) {
			player.release();
			return false;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mPlayer == player)
					release();
				onEnd.run();
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (mPlayer == player)
					release();
				onEnd.run();
				return true;
			}
		});
		mPlayer = player;
		player.start();
		return true;
	}

	private void release() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}
}

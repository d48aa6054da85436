// Replacement for the maker's common audio library: joins the radio state machine to the recorder, the
// player and the queue of received voice messages, and uploads a finished recording.
package com.technorides.common.audio;

import java.io.File;
import java.util.Queue;

public class RadioController {

	public interface UploadListener {
		void onSuccess();

		void onError();
	}

	private final RadioStateMachine mMachine;
	private final SpeechRecorder mRecorder;
	private final AudioPlayerWithCallback mPlayer;
	private final Queue<String> mPlayQueue;
	private AudioBroadcaster mBroadcaster;
	private UploadListener mUploadListener;

	public RadioController(RadioStateMachine machine, SpeechRecorder recorder,
			AudioPlayerWithCallback player, Queue<String> playQueue) {
		mMachine = machine;
		mRecorder = recorder;
		mPlayer = player;
		mPlayQueue = playQueue;
	}

	public void startRecording() {
		mMachine.triggerTransition(RadioStateMachine.Trigger.RECORD);
	}

	public void stopRecording() {
		mMachine.triggerTransition(RadioStateMachine.Trigger.STOP_RECORDING);
	}

	public void cancelRecording() {
		mMachine.triggerTransition(RadioStateMachine.Trigger.CANCEL_RECORDING);
	}

	/** The recording in progress is sent by broadcaster once it stops. */
	public void prepareForUpload(AudioBroadcaster broadcaster, UploadListener listener) {
		if (!mRecorder.isRecording())
			throw new IllegalStateException("Nothing is being recorded");
		mBroadcaster = broadcaster;
		mUploadListener = listener;
	}

	boolean onStartRecording() {
		mBroadcaster = null;
		mUploadListener = null;
		return mRecorder.start();
	}

	void onStopRecording() {
		File file = mRecorder.stop();
		AudioBroadcaster broadcaster = mBroadcaster;
		UploadListener listener = mUploadListener;
		mBroadcaster = null;
		mUploadListener = null;
		if (broadcaster == null) {
			if (file != null)
				file.delete();
			return;
		}
		boolean sent = file != null && broadcaster.send(file);
		if (file != null)
			file.delete();
		if (listener != null) {
			if (sent)
				listener.onSuccess();
			else
				listener.onError();
		}
	}

	void onCancelRecording() {
		mBroadcaster = null;
		mUploadListener = null;
		mRecorder.cancel();
	}

	boolean onPlayNext() {
		String path;
		while ((path = mPlayQueue.poll()) != null) {
			if (mPlayer.play(path, new Runnable() {
				@Override
				public void run() {
					mMachine.triggerTransition(RadioStateMachine.Trigger.PLAY_FINISHED);
				}
			}))
				return true;
		}
		return false;
	}
}

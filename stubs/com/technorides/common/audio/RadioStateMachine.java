// Replacement for the maker's common audio library: the digital radio's state (idle, recording, playing),
// written from this project's callers. Observers are told of every state change.
package com.technorides.common.audio;

import java.util.Observable;

public class RadioStateMachine extends Observable {

	public enum State { IDLE, RECORDING, PLAYING }

	public enum Trigger { PLAY, PLAY_FINISHED, RECORD, STOP_RECORDING, CANCEL_RECORDING }

	private State mState = State.IDLE;
	private RadioController mController;

	public synchronized void setController(RadioController controller) {
		if (mState == State.RECORDING && mController != null && mController != controller) {
			mController.onCancelRecording();
			change(State.IDLE);
		}
		mController = controller;
		triggerTransition(Trigger.PLAY);
	}

	public synchronized State getState() {
		return mState;
	}

	public synchronized boolean isRecordingEnabled() {
		return mState != State.PLAYING;
	}

	public synchronized void triggerTransition(Trigger trigger) {
		switch (trigger) {
			case PLAY:
				if (mState == State.IDLE)
					playNext();
				break;
			case PLAY_FINISHED:
				if (mState == State.PLAYING)
					playNext();
				break;
			case RECORD:
				if (mState == State.IDLE && mController != null && mController.onStartRecording())
					change(State.RECORDING);
				break;
			case STOP_RECORDING:
			case CANCEL_RECORDING:
				if (mState == State.RECORDING) {
					if (trigger == Trigger.STOP_RECORDING)
						mController.onStopRecording();
					else
						mController.onCancelRecording();
					change(State.IDLE);
					playNext();
				}
				break;
		}
	}

	private void playNext() {
		change(mController != null && mController.onPlayNext() ? State.PLAYING : State.IDLE);
	}

	private void change(State state) {
		if (state != mState) {
			mState = state;
			setChanged();
			notifyObservers(state);
		}
	}
}

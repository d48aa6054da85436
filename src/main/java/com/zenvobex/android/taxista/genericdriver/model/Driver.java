package com.zenvobex.android.taxista.genericdriver.model;

import com.technorides.common.audio.RadioController;

/**
 * The signed-in driver as a radio user: push-to-talk goes through the radio controller.
 */
public class Driver {

	private final RadioController mRadioController;

	public Driver(RadioController radioController) {
		mRadioController = radioController;
	}

	public void startRecording() {
		mRadioController.startRecording();
	}

	public void stopRecording() {
		mRadioController.stopRecording();
	}

	public void cancelRecording() {
		mRadioController.cancelRecording();
	}
}

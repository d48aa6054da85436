package com.zenvobex.android.taxista.genericdriver.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Push-to-talk button over the trip screen's map, with the states of RecordButton.
 */
public class TripRecordButton extends RecordButton {

	public TripRecordButton(Context context) {
		super(context);
	}

	public TripRecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TripRecordButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}

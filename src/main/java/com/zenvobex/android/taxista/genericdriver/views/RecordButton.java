/*
 * Keeps one int state per push-to-talk button and uses it as an index into two parallel resource
 * tables, for the label and for the dot drawn above the text. Every constructor calls
 * setState(NORMAL), so text and dot are set before the button is first shown.
 */
package com.zenvobex.android.taxista.genericdriver.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.zenvobex.android.taxista.genericdriver.R;

/**
 * Push-to-talk button of the main screen. Each state shows its own label and colour dot; the
 * background stays free for the screen's pressed/released drawables.
 */
public class RecordButton extends Button {

	public static final int NORMAL = 0;
	public static final int RECORDING = 1;
	public static final int SENDING = 2;
	public static final int SUCCESS = 3;
	public static final int ERROR = 4;

	/**
	 * LABELS and DOTS are indexed by the state constants above, so both tables must list their
	 * entries in the order NORMAL, RECORDING, SENDING, SUCCESS, ERROR.
	 */
	private static final int[] LABELS = { R.string.record_state_normal, R.string.record_state_recording,
			R.string.record_state_sending, R.string.record_state_success, R.string.record_state_error };
	private static final int[] DOTS = { R.drawable.record_state_normal, R.drawable.record_state_recording,
			R.drawable.record_state_sending, R.drawable.record_state_success, R.drawable.record_state_error };

	/**
	 * Stays -1 only until the constructor's setState(NORMAL) runs.
	 */
	private int mState = -1;

	public RecordButton(Context context) {
		super(context);
		setState(NORMAL);
	}

	public RecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setState(NORMAL);
	}

	public RecordButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setState(NORMAL);
	}

	public void setState(int state) {
		mState = state;
		setText(LABELS[state]);
		setCompoundDrawablesWithIntrinsicBounds(0, DOTS[state], 0, 0);
	}

	public int getState() {
		return mState;
	}
}

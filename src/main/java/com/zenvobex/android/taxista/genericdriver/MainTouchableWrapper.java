/*
 * Wraps a map area in a frame that reports raw touch gestures to the hosting trip screen before
 * its children see them. It also keeps the trip screen's static touched flag in step with the
 * finger.
 */
package com.zenvobex.android.taxista.genericdriver;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.zenvobex.android.taxista.genericdriver.activity.TripActivity;

public class MainTouchableWrapper extends FrameLayout {
	Context context;

	/**
	 * The context must be a TripActivity, since every handled action casts it to one.
	 */
	public MainTouchableWrapper(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		// The masked action drops the pointer-index bits, so a second finger's down and up match
		// whatever its index.
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:

			TripActivity.mMapIsTouched = true;
			((TripActivity) context).MotionDown(event);

			break;
		case MotionEvent.ACTION_MOVE:

			((TripActivity) context).ActionMove(event);

			break;

		case MotionEvent.ACTION_UP:

			TripActivity.mMapIsTouched = false;
			((TripActivity) context).MotionUp(event);

			break;

		case MotionEvent.ACTION_CANCEL:

			TripActivity.mMapIsTouched = false;

			break;

		case MotionEvent.ACTION_POINTER_DOWN:

			((TripActivity) context).MotionPointerDown(event);

			break;

		case MotionEvent.ACTION_POINTER_UP:

			// Cleared as soon as any extra finger lifts, even if others stay down.
			TripActivity.mMapIsTouched = false;
			((TripActivity) context).MotionPointerUp(event);

			break;

		}

		// Delegating keeps normal dispatch to child views, such as the map.
		return super.dispatchTouchEvent(event);
	}

}

package com.zenvobex.android.taxista.genericdriver.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.R;

/**
 * Banner at the top of a screen for the no-connection alert; hidden until the screen shows it.
 */
public class DropdownAlertView extends TextView {

	public DropdownAlertView(Context context) {
		this(context, null);
	}

	public DropdownAlertView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getBackground() == null)
			setBackgroundResource(R.color.dropdown_alert_background);
		setTextColor(getResources().getColor(R.color.white));
		setGravity(Gravity.CENTER);
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		setVisibility(GONE);
	}
}

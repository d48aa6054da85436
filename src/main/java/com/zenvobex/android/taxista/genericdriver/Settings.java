// Build-time settings of this driver app: the company (rtaxi address) it signs in to.
package com.zenvobex.android.taxista.genericdriver;

import android.content.Context;

public enum Settings {
	COMPANY("central@taxiline.test");

	private final String rtaxi;

	Settings(String rtaxi) {
		this.rtaxi = rtaxi;
	}

	public String getRtaxi(Context context) {
		return rtaxi;
	}
}

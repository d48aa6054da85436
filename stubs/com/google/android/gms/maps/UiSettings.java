// Stand-in for Play services maps: the map's control and gesture switches, kept as set.
package com.google.android.gms.maps;

/**
 * Settings are only stored, with no getters and no effect on the plain view, unlike Play services.
 */
public final class UiSettings {

	private boolean compass = true, zoomControls = true, myLocationButton = true;

	private boolean rotateGestures = true, tiltGestures = true, zoomGestures = true, scrollGestures = true;

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}

	public void setAllGesturesEnabled(boolean enabled) {
		rotateGestures = tiltGestures = zoomGestures = scrollGestures = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGestures = enabled;
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		tiltGestures = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGestures = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		scrollGestures = enabled;
	}
}

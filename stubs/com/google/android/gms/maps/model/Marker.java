// Stand-in for Play services maps: a marker kept by the stand-in GoogleMap (position, title, anchor, info window state).
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;

	private final String title;

	private float anchorU = 0.5f, anchorV = 1f;

	private boolean infoWindowShown;

	public Marker(MarkerOptions options) {
		if (options.position == null)
			throw new IllegalArgumentException("no position in MarkerOptions");
		position = options.position;
		title = options.title;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void setAnchor(float anchorU, float anchorV) {
		this.anchorU = anchorU;
		this.anchorV = anchorV;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}
}

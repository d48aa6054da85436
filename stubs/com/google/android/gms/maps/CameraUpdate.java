// Stand-in for Play services maps: a camera move (new target, zoom or tilt, or a box to fit) applied by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	private final LatLng target;

	private final float zoom, tilt;

	private final LatLngBounds bounds;

	private final int padding;

	CameraUpdate(LatLng target, float zoom, float tilt, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
		this.bounds = bounds;
		this.padding = padding;
	}

	CameraPosition apply(CameraPosition current, int width, int height) {
		if (bounds == null)
			return new CameraPosition(target, Float.isNaN(zoom) ? current.zoom : zoom, Float.isNaN(tilt) ? current.tilt : tilt);
		if (width == 0 || height == 0)
			throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
		int w = width - 2 * padding, h = height - 2 * padding;
		if (w <= 0 || h <= 0)
			throw new IllegalStateException("View size is too small after padding is applied.");
		double south = Projection.y(bounds.southwest.latitude), north = Projection.y(bounds.northeast.latitude);
		double west = Projection.x(bounds.southwest.longitude), east = Projection.x(bounds.northeast.longitude);
		double fit = Math.min(w / (256 * Math.max(east - west, 1e-9)), h / (256 * Math.max(south - north, 1e-9)));
		// Zoom is capped at 21 but never raised to a minimum, whereas a real map clamps to its own
		// zoom range.
		float z = (float) Math.min(21, Math.log(fit) / Math.log(2));
		return new CameraPosition(new LatLng(Projection.lat((south + north) / 2), (west + east) / 2 * 360 - 180), z, 0);
	}
}

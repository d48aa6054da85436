// Stand-in for Play services maps: converts between positions and pixels of the map view (Web Mercator,
// 256-pixel world at zoom 0, camera target at the view centre; tilt is ignored).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

	private final double centerX, centerY, scale;

	private final int width, height;

	Projection(CameraPosition camera, int width, int height) {
		centerX = x(camera.target.longitude);
		centerY = y(camera.target.latitude);
		scale = 256 * Math.pow(2, camera.zoom);
		this.width = width;
		this.height = height;
	}

	public Point toScreenLocation(LatLng position) {
		return new Point((int) Math.round(width / 2.0 + (x(position.longitude) - centerX) * scale),
				(int) Math.round(height / 2.0 + (y(position.latitude) - centerY) * scale));
	}

	public LatLng fromScreenLocation(Point point) {
		return new LatLng(lat(centerY + (point.y - height / 2.0) / scale), (centerX + (point.x - width / 2.0) / scale) * 360 - 180);
	}

	static double x(double lng) {
		return (lng + 180) / 360;
	}

	static double y(double lat) {
		double sin = Math.sin(Math.toRadians(Math.max(-85.05113, Math.min(85.05113, lat))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	static double lat(double y) {
		return 90 - 360 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)) / Math.PI;
	}
}

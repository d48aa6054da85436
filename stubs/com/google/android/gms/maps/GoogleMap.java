// Stand-in for Play services maps: a map that keeps its markers, camera and settings and shows as a plain
// light view. Camera changes (moves, and resizes of the view to a non-zero size) are reported to the listener on the main looper.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final List<Marker> mMarkers = new ArrayList<Marker>();

	private final UiSettings mUiSettings = new UiSettings();

	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2, 0);

	private View mView;

	private int mMapType = MAP_TYPE_NORMAL;

	private boolean mMyLocationEnabled;

	private OnCameraChangeListener mCameraListener;

	private OnMarkerClickListener mMarkerListener;

	GoogleMap() {
	}

	View createView(Context context) {
		mView = new FrameLayout(context);
		mView.setBackgroundColor(0xFFEAE6DF);
		mView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
				if ((r - l != or - ol || b - t != ob - ot) && r > l && b > t)
					cameraChanged();
			}
		});
		return mView;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setMapType(int type) {
		mMapType = type;
	}

	/**
	 * Only stores the flag; no location dot or button is drawn, unlike Play services.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		return marker;
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public void moveCamera(CameraUpdate update) {
		mCamera = update.apply(mCamera, width(), height());
		cameraChanged();
	}

	/**
	 * Moves at once, unlike Play services, which animates the camera over a short time.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public Projection getProjection() {
		return new Projection(mCamera, width(), height());
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mCameraListener = listener;
	}

	/**
	 * Never called here, as the plain view takes no taps, unlike Play services.
	 */
	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerListener = listener;
	}

	private int width() {
		return mView == null ? 0 : mView.getWidth();
	}

	private int height() {
		return mView == null ? 0 : mView.getHeight();
	}

	private void cameraChanged() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCameraListener != null)
					mCameraListener.onCameraChange(mCamera);
			}
		});
	}
}

// Stand-in for Play services maps: a support-library fragment showing the stand-in GoogleMap as a plain view.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private final GoogleMap mMap = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return mMap.createView(inflater.getContext());
	}

	public final GoogleMap getMap() {
		return mMap;
	}
}

// Stand-in for Play services maps: a platform fragment showing the stand-in GoogleMap as a plain view.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

	private final GoogleMap mMap = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return mMap.createView(inflater.getContext());
	}

	public final GoogleMap getMap() {
		return mMap;
	}
}

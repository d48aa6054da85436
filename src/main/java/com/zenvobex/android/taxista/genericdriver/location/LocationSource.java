package com.zenvobex.android.taxista.genericdriver.location;

import android.location.Location;

/**
 * Something that hands location changes to the listeners added to it.
 */
public interface LocationSource {

	void addLocationListener(LocationEventListener listener);

	void removeLocationListener(LocationEventListener listener);

	void fireChangeEvent(Location location);
}

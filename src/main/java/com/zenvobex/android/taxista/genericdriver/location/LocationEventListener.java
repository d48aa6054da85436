package com.zenvobex.android.taxista.genericdriver.location;

import java.util.EventListener;

/**
 * Receives the location changes fired by a LocationSource.
 */
public interface LocationEventListener extends EventListener {

	void onLocationChanged(LocationChangedEvent evt);
}

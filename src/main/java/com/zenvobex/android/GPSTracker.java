package com.zenvobex.android;

/**
 * Placeholder type: TripActivity declares a field of it and never uses it.
 */
public class GPSTracker {
}

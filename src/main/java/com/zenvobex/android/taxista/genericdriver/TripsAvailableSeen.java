/*
 * Keeps the trip id arrays last seen for regular and scheduled trips in static fields shared by
 * the whole app. The count methods return 0 while an array has not been assigned, so they can be
 * called before any list arrives.
 */
package com.zenvobex.android.taxista.genericdriver;

public class TripsAvailableSeen {

	public static long[] TripRegular;
	public static long[] TripScheduled;

	/**
	 * @return the tripRegular
	 */
	public static long[] getTripRegular() {
		return TripRegular;
	}

	/**
	 * @return the tripScheduled
	 */
	public static long[] getTripScheduled() {
		return TripScheduled;
	}

	public static long getCountTripsRegular() {
		if (TripRegular != null) {
			return getTripRegular().length;
		}else
		{
			return 0;
		}
		
	}

	
	public static long getCountTripsSchuduled() {
		if (TripScheduled != null) {
			return getTripScheduled().length;
		}
		else
		{
			return 0;
		}
		
	}
	
	
	

}

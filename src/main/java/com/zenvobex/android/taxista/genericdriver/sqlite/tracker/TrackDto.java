package com.zenvobex.android.taxista.genericdriver.sqlite.tracker;

import java.util.Date;

/**
 * One recorded position: latitude and longitude as text, stamped when it is created.
 */
public class TrackDto {

	private String latitude;

	private String longitude;

	private final Date creationDate = new Date();

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public Date getCreationDate() {
		return creationDate;
	}
}

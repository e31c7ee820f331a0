package com.evsavo.project.utils;

/**
 * 定位结果: the place of one location fix and its address text.
 */
public class LocationResultEntry {

	/**
	 * Stored as given; nothing here checks the range or that the address matches them.
	 */
	private double latitude;
	private double longitude;
	private String address;

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}

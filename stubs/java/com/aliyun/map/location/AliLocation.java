/* Stand-in for the Aliyun location library: a location fix with its city (stubs/, not the real library). */
package com.aliyun.map.location;

public class AliLocation {
	private final double latitude;
	private final double longitude;
	private final String cityInfo;

	public AliLocation(double latitude, double longitude, String cityInfo) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.cityInfo = cityInfo;
	}

	public String getCityInfo() {
		return cityInfo;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}

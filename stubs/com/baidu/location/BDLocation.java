// Stand-in for the Baidu location SDK's fix (com.baidu.location.BDLocation): coordinates and, when the
// Gazetteer names the point, its address and description ("在<地名>附近").
package com.baidu.location;

public class BDLocation {

	private final double latitude;
	private final double longitude;
	private final String addrStr;
	private final String locationDescribe;

	BDLocation(double latitude, double longitude, String addrStr, String locationDescribe) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.addrStr = addrStr;
		this.locationDescribe = locationDescribe;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public boolean hasAddr() {
		return addrStr != null;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public String getLocationDescribe() {
		return locationDescribe;
	}
}

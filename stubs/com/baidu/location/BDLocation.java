// Stand-in for the Baidu location SDK's fix (com.baidu.location.BDLocation): coordinates and, when the
// Gazetteer names the point, its address, city, district and description ("在<地名>附近").
package com.baidu.location;

public class BDLocation {

	private final double latitude;
	private final double longitude;
	private final String addrStr;
	private final String city;
	private final String district;
	private final String locationDescribe;

	BDLocation(double latitude, double longitude, String addrStr, String city, String district, String locationDescribe) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.addrStr = addrStr;
		this.city = city;
		this.district = district;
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

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getLocationDescribe() {
		return locationDescribe;
	}
}

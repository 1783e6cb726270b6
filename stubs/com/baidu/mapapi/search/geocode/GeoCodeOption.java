// Stand-in for the Baidu geocode request (com.baidu.mapapi.search.geocode.GeoCodeOption): the typed
// address, searched in the whole Gazetteer; the city is ignored.
package com.baidu.mapapi.search.geocode;

public class GeoCodeOption {

	String address;

	public GeoCodeOption city(String city) {
		return this;
	}

	public GeoCodeOption address(String address) {
		this.address = address;
		return this;
	}
}

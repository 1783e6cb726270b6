// Stand-in for the Baidu geocode request (com.baidu.mapapi.search.geocode.GeoCodeOption): the city and the
// typed address. Only the address is searched in the Gazetteer; the city is kept as given.
package com.baidu.mapapi.search.geocode;

public class GeoCodeOption {

	String city;
	String address;

	public GeoCodeOption city(String city) {
		this.city = city;
		return this;
	}

	public GeoCodeOption address(String address) {
		this.address = address;
		return this;
	}
}

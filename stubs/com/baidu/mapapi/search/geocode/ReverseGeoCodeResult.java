// Stand-in for the Baidu reverse-geocode result (com.baidu.mapapi.search.geocode.ReverseGeoCodeResult):
// the Gazetteer place nearest to the asked point (RESULT_NOT_FOUND and a null detail when none is near).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {

	public static class AddressComponent {
		public String city;
		public String district;
	}

	private final LatLng location;
	private final AddressComponent detail;
	private final String address;

	ReverseGeoCodeResult(LatLng location, Gazetteer.Place place) {
		this.location = location;
		if (place == null) {
			error = ERRORNO.RESULT_NOT_FOUND;
			detail = null;
			address = null;
		} else {
			detail = new AddressComponent();
			detail.city = place.city;
			detail.district = place.district;
			address = place.address;
		}
	}

	public AddressComponent getAddressDetail() {
		return detail;
	}

	public String getAddress() {
		return address;
	}

	/** The point that was asked about. */
	public LatLng getLocation() {
		return location;
	}
}

// Stand-in for the Baidu reverse-geocode result (com.baidu.mapapi.search.geocode.ReverseGeoCodeResult):
// the district of the Gazetteer place nearest to the asked point (RESULT_NOT_FOUND and a null detail
// when none is near).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {

	public static class AddressComponent {
		public String district;
	}

	private final AddressComponent detail;

	ReverseGeoCodeResult(Gazetteer.Place place) {
		if (place == null) {
			error = ERRORNO.RESULT_NOT_FOUND;
			detail = null;
		} else {
			detail = new AddressComponent();
			detail.district = place.district;
		}
	}

	public AddressComponent getAddressDetail() {
		return detail;
	}
}

// Stand-in for the Baidu geocode result (com.baidu.mapapi.search.geocode.GeoCodeResult): the coordinates of
// the Gazetteer place named in the typed address (RESULT_NOT_FOUND and a null location when none is).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {

	private final LatLng location;

	GeoCodeResult(Gazetteer.Place place) {
		if (place == null) {
			error = ERRORNO.RESULT_NOT_FOUND;
			location = null;
		} else {
			location = new LatLng(place.latitude, place.longitude);
		}
	}

	public LatLng getLocation() {
		return location;
	}
}

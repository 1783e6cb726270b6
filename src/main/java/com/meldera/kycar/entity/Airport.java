/*
 * Plain serializable holder for one airport's id, name and coordinates, which are kept as text.
 */
package com.meldera.kycar.entity;

import java.io.Serializable;

/**
 * An airport from /findAllAirport. Coordinates are kept as text.
 */
public class Airport implements Serializable {

	/**
	 * Fixed so serialized copies stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	/**
	 * Text coordinates; a consumer must parse them and handle bad or missing values.
	 */
	private String latitude;
	private String longitude;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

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
}

/*
 * Holds one place as name plus text coordinates. Being Serializable lets it travel as an Intent
 * extra, as MapActivity returns it under "addr".
 */
package com.meldera.kycar.entity;

import java.io.Serializable;

/**
 * A place: a saved common address, or one picked on the map or from a location fix. Coordinates
 * are kept as text.
 */
public class Addr implements Serializable {

	/**
	 * Fixed so serialized copies stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	/**
	 * Has a setter but no getter, so it is only ever written through this class.
	 */
	private String customerId;
	private String location;
	/**
	 * Text such as "31.25", parsed by whoever needs a number; nothing here checks its format.
	 */
	private String latitude;
	private String longitude;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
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

/*
 * Holds only a car category name, which is also its key.
 */
package com.meldera.kycar.entity;

/**
 * A car category offered for booking; the name is also its key.
 */
public class CarCategory {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}

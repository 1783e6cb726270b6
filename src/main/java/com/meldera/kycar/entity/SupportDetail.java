/*
 * Holds one extra service item with a numeric price, unlike the text amounts in Quan. It is
 * Serializable, so the item can travel whole in a Bundle or Intent extra.
 */
package com.meldera.kycar.entity;

import java.io.Serializable;

/**
 * One extra service item (a breakfast, the bag) with its price in yuan.
 */
public class SupportDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private double price;
	private String pic;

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

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}
}

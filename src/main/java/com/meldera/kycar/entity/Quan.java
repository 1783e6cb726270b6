/*
 * Holds one coupon as text fields with getters only. It is Serializable so that QuanFragment can
 * receive a whole list of coupons through its Bundle arguments.
 */
package com.meldera.kycar.entity;

import java.io.Serializable;

/**
 * A coupon, filled by Gson from the keys id, name, money, validEnd (money and validEnd as text).
 */
public class Quan implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String money;
	private String validEnd;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getMoney() {
		return money;
	}

	public String getValidEnd() {
		return validEnd;
	}
}

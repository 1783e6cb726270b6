/*
 * Serializable holder of one order's ids, contact, addresses, price, status and time, all as text,
 * plus a selection flag. It travels between screens as an Intent extra and inside Bill's order
 * list.
 */
package com.meldera.kycar.entity;

import java.io.Serializable;

/**
 * An order, as the lists and the rating screen use it. select marks it in the invoice list.
 */
public class Po implements Serializable {

	/**
	 * Fixed so serialized copies stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * poId and poNo are separate fields, both plain text; neither is derived from the other.
	 */
	private String poId;
	private String driverId;
	private String contact;
	private String contactMobile;
	private String poNo;
	private String departure;
	private String destination;
	/**
	 * The price is text, so any arithmetic needs parsing and a plan for empty or malformed values.
	 */
	private String actualPrice;
	/**
	 * Null or empty when the order has no return leg.
	 */
	private String returnDestination;
	/**
	 * Status is free text here; its meaning is set by whoever fills it.
	 */
	private String status;
	private String poTime;
	/**
	 * Client-side state only: defaults to false and is never filled from server data by this
	 * class.
	 */
	private boolean select;

	public String getPoId() {
		return poId;
	}

	public void setPoId(String poId) {
		this.poId = poId;
	}

	public String getDriverId() {
		return driverId;
	}

	public void setDriverId(String driverId) {
		this.driverId = driverId;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getContactMobile() {
		return contactMobile;
	}

	public void setContactMobile(String contactMobile) {
		this.contactMobile = contactMobile;
	}

	public String getPoNo() {
		return poNo;
	}

	public void setPoNo(String poNo) {
		this.poNo = poNo;
	}

	public String getDeparture() {
		return departure;
	}

	public void setDeparture(String departure) {
		this.departure = departure;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getActualPrice() {
		return actualPrice;
	}

	public void setActualPrice(String actualPrice) {
		this.actualPrice = actualPrice;
	}

	public String getReturnDestination() {
		return returnDestination;
	}

	public void setReturnDestination(String returnDestination) {
		this.returnDestination = returnDestination;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getPoTime() {
		return poTime;
	}

	public void setPoTime(String poTime) {
		this.poTime = poTime;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}

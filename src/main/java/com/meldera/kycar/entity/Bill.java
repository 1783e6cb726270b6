/*
 * Serializable holder for one invoice request, its amount, title, three stage dates and the orders
 * it covers. All values are text, so dates and price are parsed or shown as the caller decides.
 */
package com.meldera.kycar.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An invoice request from /findPageReceipt with the orders it covers. An empty or "null" date
 * means the stage has not happened.
 */
public class Bill implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Has a setter but no getter, so the id is only ever written through this class.
	 */
	private String id;
	private String price;
	private String title;
	private String applyDate;
	private String dealDate;
	private String deliveryDate;
	/**
	 * Declared as ArrayList rather than List so the field type itself is Serializable; Po is
	 * Serializable too, so the whole Bill can go in an Intent extra.
	 */
	private ArrayList<Po> poList;

	public void setId(String id) {
		this.id = id;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getApplyDate() {
		return applyDate;
	}

	public void setApplyDate(String applyDate) {
		this.applyDate = applyDate;
	}

	public String getDealDate() {
		return dealDate;
	}

	public void setDealDate(String dealDate) {
		this.dealDate = dealDate;
	}

	public String getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(String deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public ArrayList<Po> getPoList() {
		return poList;
	}

	public void setPoList(ArrayList<Po> poList) {
		this.poList = poList;
	}
}

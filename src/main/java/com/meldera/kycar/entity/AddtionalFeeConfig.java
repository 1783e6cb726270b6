/*
 * Plain data holder for an extra-fee setting: an id, two category strings, fees per hour and per
 * mile, and a free-time amount, each read and written through its own getter and setter.
 */
package com.meldera.kycar.entity;

public class AddtionalFeeConfig {
	private String id;
	private String poCategory;
	private String carCategory;
	/**
	 * No setter checks its value: zero, negative or duplicate settings are stored as given, and
	 * each double stays 0 until it is set.
	 */
	private double extraFeePerHour;
	private double extraFeePerMile;
	private double freeTime;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getPoCategory() {
		return poCategory;
	}
	public void setPoCategory(String poCategory) {
		this.poCategory = poCategory;
	}
	public String getCarCategory() {
		return carCategory;
	}
	public void setCarCategory(String carCategory) {
		this.carCategory = carCategory;
	}
	public double getExtraFeePerHour() {
		return extraFeePerHour;
	}
	public void setExtraFeePerHour(double extraFeePerHour) {
		this.extraFeePerHour = extraFeePerHour;
	}
	public double getExtraFeePerMile() {
		return extraFeePerMile;
	}
	public void setExtraFeePerMile(double extraFeePerMile) {
		this.extraFeePerMile = extraFeePerMile;
	}
	public double getFreeTime() {
		return freeTime;
	}
	public void setFreeTime(double freeTime) {
		this.freeTime = freeTime;
	}
	
	
}

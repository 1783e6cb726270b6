/*
 * Holds one line's pricing and time estimates as numbers, unlike the text fields of the other
 * holders. It is not Serializable, so it cannot be put in an Intent extra as it stands.
 */
package com.meldera.kycar.entity;

/**
 * The price setting of one line (airport and car category); miles is the distance the base price
 * covers.
 */
public class LineSetup {

	private String id;
	/**
	 * Set only; no getter reads the city back.
	 */
	private String city;
	private String airportId;
	private String carCategory;
	/**
	 * The three estimation times have setters but no getters, so they are stored and never read
	 * through this class.
	 */
	private double estimationLoopTime;
	private double estimationPickTime;
	private double estimationSendTime;
	/**
	 * Numeric price for a loop trip, readable through getLoopPrice.
	 */
	private double loopPrice;
	/**
	 * Defaults to 0.0 like every double here when never set.
	 */
	private double miles;
	/**
	 * Stored as a double, so amounts such as 0.1 are not exact and need rounding before display.
	 */
	private double price;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getAirportId() {
		return airportId;
	}

	public void setAirportId(String airportId) {
		this.airportId = airportId;
	}

	public String getCarCategory() {
		return carCategory;
	}

	public void setCarCategory(String carCategory) {
		this.carCategory = carCategory;
	}

	public void setEstimationLoopTime(double estimationLoopTime) {
		this.estimationLoopTime = estimationLoopTime;
	}

	public void setEstimationPickTime(double estimationPickTime) {
		this.estimationPickTime = estimationPickTime;
	}

	public void setEstimationSendTime(double estimationSendTime) {
		this.estimationSendTime = estimationSendTime;
	}

	public double getLoopPrice() {
		return loopPrice;
	}

	public void setLoopPrice(double loopPrice) {
		this.loopPrice = loopPrice;
	}

	public double getMiles() {
		return miles;
	}

	public void setMiles(double miles) {
		this.miles = miles;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}
}

/*
 * Plain holder of one flight's endpoints and take-off and landing times, all as text.
 */
package com.meldera.kycar.entity;

/**
 * One flight from the flight inquiry: from/to airports and the take-off (qf) and landing (dd)
 * times.
 */
public class Flight {

	private String from;
	private String to;
	/**
	 * Take-off time as text; its format is whatever the inquiry supplies.
	 */
	private String qftime;
	private String ddtime;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getQftime() {
		return qftime;
	}

	public void setQftime(String qftime) {
		this.qftime = qftime;
	}

	public String getDdtime() {
		return ddtime;
	}

	public void setDdtime(String ddtime) {
		this.ddtime = ddtime;
	}
}

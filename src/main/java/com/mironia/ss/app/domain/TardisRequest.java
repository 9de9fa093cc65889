/*
 * A mutable bean for a delayed-shout request. It holds the sender's id, a location, the text, a
 * repeat count and a delay split into three int parts.
 */
package com.mironia.ss.app.domain;

/**
 * A shout that the server makes due after hours, minutes and seconds, count times.
 */
public class TardisRequest {

	private String userid;
	/**
	 * A boxed Double array, so the array itself or any of its entries may be null.
	 */
	private Double[] location;
	private String shouttext;
	/**
	 * These four ints default to 0 when not set.
	 */
	private int count;
	private int hours;
	private int minutes;
	private int seconds;

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public Double[] getLocation() {
		return location;
	}

	public void setLocation(Double[] location) {
		this.location = location;
	}

	public String getShouttext() {
		return shouttext;
	}

	public void setShouttext(String shouttext) {
		this.shouttext = shouttext;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getHours() {
		return hours;
	}

	public void setHours(int hours) {
		this.hours = hours;
	}

	public int getMinutes() {
		return minutes;
	}

	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}

	public int getSeconds() {
		return seconds;
	}

	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}
}

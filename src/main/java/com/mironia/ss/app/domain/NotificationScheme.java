/*
 * A serializable set of three notification switches, which Jackson writes without null fields: a
 * new instance has vibration and response alerts on and new-shout alerts off.
 */
package com.mironia.ss.app.domain;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class NotificationScheme implements Serializable {

	/**
	 * These defaults stay in place for any flag that the incoming JSON leaves out.
	 */
	private boolean vibration = true;
	private boolean onNewShouts = false;
	private boolean onResponces = true;

	public boolean isVibration() {
		return vibration;
	}

	public void setVibration(boolean vibration) {
		this.vibration = vibration;
	}

	public boolean isOnNewShouts() {
		return onNewShouts;
	}

	public void setOnNewShouts(boolean onNewShouts) {
		this.onNewShouts = onNewShouts;
	}

	public boolean isOnResponces() {
		return onResponces;
	}

	public void setOnResponces(boolean onResponces) {
		this.onResponces = onResponces;
	}
}

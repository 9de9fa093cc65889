/*
 * A serializable shout record moved through JSON: unknown properties are ignored on input and null
 * fields are dropped on output. It holds the text, ids, a location array, the creation time and
 * three nullable numeric fields, and EchoItem reuses it unchanged.
 */
package com.mironia.ss.app.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ShoutItem implements Serializable {

	private String shouttext;
	private String id;
    private String userid;
	private Double[] location;
	private Date created;
    /**
     * These are wrapper types (Long and Double), so an absent value stays null and NON_NULL leaves
     * it out; a primitive would always be written as 0.
     */
    private Long iReplied;
    private Double distance;
    private Double replied;

    public Long getiReplied() {
        return iReplied;
    }

    public void setiReplied(Long iReplied) {
        this.iReplied = iReplied;
    }

    public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getShouttext() {
		return shouttext;
	}

	public void setShouttext(String shouttext) {
		this.shouttext = shouttext;
	}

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
		// The clone keeps the caller's array separate from this object, but a null argument throws
		// NullPointerException here.
		this.location = location.clone();
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public Double getReplied() {
        return replied;
    }

    public void setReplied(Double replied) {
        this.replied = replied;
    }
}

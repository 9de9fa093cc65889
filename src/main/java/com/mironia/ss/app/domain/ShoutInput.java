/*
 * Input for posting a shout: its text, the author id, a location array and a distance, with null
 * fields left out when serialized.
 */
package com.mironia.ss.app.domain;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ShoutInput {

    private String shouttext;
    private String userid;
    private Double[] location;
    private Double distance;

    public ShoutInput() {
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
        // The clone gives this object its own array, so later edits to the caller's array don't
        // reach it; a null argument throws NullPointerException, and getLocation returns the
        // internal array itself.
        this.location = location.clone();
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }
}

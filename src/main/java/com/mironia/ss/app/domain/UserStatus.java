/*
 * A serializable moderation snapshot for one user: counters for moderation, complaints, a
 * permanent ban and two temporary bans, plus a map of Integer keys to Long counts. isBanned folds
 * the ban and complaint counters into a single flag.
 */
package com.mironia.ss.app.domain;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserStatus implements Serializable {
	
	private long moderation;
	private long complaints;
	private long permanentBan;
	private long temporalBan60;
	private long temporalBan15;
    /**
     * Stays null until set, and NON_NULL then omits it from the output.
     */
    private Map<Integer, Long> userArtefacts;

    public long getModeration() {
		return moderation;
	}
	
	public void setModeration(long moderation) {
		this.moderation = moderation;
	}
	
	public long getComplaints() {
		return complaints;
	}
	
	public void setComplaints(long complaints) {
		this.complaints = complaints;
	}

	public long getPermanentBan() {
		return permanentBan;
	}
	
	public void setPermanentBan(long permanentBan) {
		this.permanentBan = permanentBan;
	}
	
	public long getTemporalBan15() {
		return temporalBan15;
	}
	
	public void setTemporalBan15(long temporalBan15) {
		this.temporalBan15 = temporalBan15;
	}
	
	public long getTemporalBan60() {
		return temporalBan60;
	}
	
	public void setTemporalBan60(long temporalBan60) {
		this.temporalBan60 = temporalBan60;
	}

    public Map<Integer, Long> getUserArtefacts() {
        return userArtefacts;
    }

    public void setUserArtefacts(Map<Integer, Long> userArtefacts) {
        this.userArtefacts = userArtefacts;
    }

    public boolean isBanned(){
		// Any positive ban counter bans the user, but complaints count only above ten: with all
		// bans at 0, complaints = 10 gives false and complaints = 11 gives true. The moderation
		// counter is never consulted.
		return getPermanentBan() > 0 || getTemporalBan15() > 0 || getTemporalBan60() > 0 || getComplaints() > 10;
	}
}

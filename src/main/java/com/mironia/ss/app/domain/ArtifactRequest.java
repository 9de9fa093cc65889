/*
 * A serializable request that names a user, an artifact type code and a count.
 */
package com.mironia.ss.app.domain;

import java.io.Serializable;

public class ArtifactRequest implements Serializable {

    private String userId;
	private int artifactType;
	/**
	 * Starts at 1, so a request built without calling setCount carries a count of one.
	 */
	private long count = 1;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getArtifactType() {
		return artifactType;
	}
	
	public void setArtifactType(int artifactType) {
		this.artifactType = artifactType;
	}

	public long getCount() {
		return count;
	}
	
	public void setCount(long count) {
		this.count = count;
	}
}

/*
 * A serializable result that pairs a user id and an artifact type code with the count of that
 * artifact still left.
 */
package com.mironia.ss.app.domain;

import java.io.Serializable;

public class ArtifactResponse implements Serializable{

    private String userId;
    private int artifactType;
    /**
     * Reads as 0 until set, because a primitive long field starts at zero.
     */
    private long remainingCount;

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

    public long getRemainingCount() {
        return remainingCount;
    }

    public void setRemainingCount(long remainingCount) {
        this.remainingCount = remainingCount;
    }
}

/*
 * A snapshot of server counters for active users, messages and replies, plus the time of the last
 * server update and a user id, which Jackson writes without null fields.
 */
package com.mironia.ss.app.domain;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServerStatus {
	
	private Date serverLastUpdate;
	/**
	 * The counters are primitive longs and so never null, which means NON_NULL always writes them
	 * and they read as 0 until set. Only serverLastUpdate and userId can be left out.
	 */
	private long activeUsers;
	private long activeMessages;
	private long activeReplies;
	private String userId;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Date getServerLastUpdate() {
		return serverLastUpdate;
	}
	
	public void setServerLastUpdate(Date serverLastUpdate) {
		this.serverLastUpdate = serverLastUpdate;
	}
	
	public long getActiveUsers() {
		return activeUsers;
	}
	
	public void setActiveUsers(long activeUsers) {
		this.activeUsers = activeUsers;
	}
	
	public long getActiveReplies() {
		return activeReplies;
	}
	
	public void setActiveReplies(long activeReplies) {
		this.activeReplies = activeReplies;
	}
	
	public long getActiveMessages() {
		return activeMessages;
	}
	
	public void setActiveMessages(long activeMessages) {
		this.activeMessages = activeMessages;
	}
}

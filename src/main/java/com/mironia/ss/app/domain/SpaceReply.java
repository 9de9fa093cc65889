/*
 * A serializable bean for one reply that Jackson binds through its getters and setters. Unknown
 * JSON properties are ignored, so extra fields sent by the server do not fail deserialization.
 * Being Serializable, it can also be put into an Intent extra or a Bundle.
 */
package com.mironia.ss.app.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

/**
 * A reply addressed to userId, about the item itemId, from senderId.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class SpaceReply implements Serializable {

	private String replyText;
	private String userId;
	private String itemId;
	private String senderId;
	/**
	 * A java.util.Date, so its JSON form depends on how the ObjectMapper that reads it is
	 * configured.
	 */
	private Date created;
	/**
	 * False until setRead is called.
	 */
	private boolean read;

	public String getReplyText() {
		return replyText;
	}

	public void setReplyText(String replyText) {
		this.replyText = replyText;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}

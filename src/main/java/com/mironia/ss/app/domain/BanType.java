/*
 * The three moderation actions, which BanOnClickListener maps to three separate services.
 */
package com.mironia.ss.app.domain;

public enum BanType {
	COMPLAINT, SHORTBAN, LONGBAN
}

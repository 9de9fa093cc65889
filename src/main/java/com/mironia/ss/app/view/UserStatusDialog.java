/*
 * A view that draws nothing of its own and only carries a UserStatus. Each constructor defers to
 * View, and userStatus stays null until setUserStatus is called.
 */
package com.mironia.ss.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mironia.ss.app.domain.UserStatus;

public class UserStatusDialog extends View {

	private UserStatus userStatus;

	public UserStatusDialog(Context context) {
		super(context);
	}

	public UserStatusDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UserStatusDialog(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public UserStatus getUserStatus() {
		return userStatus;
	}

	public void setUserStatus(UserStatus userStatus) {
		this.userStatus = userStatus;
	}

}

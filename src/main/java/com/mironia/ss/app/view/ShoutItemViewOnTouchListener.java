/*
 * Lets a view inside a RelativeLayout be dragged by setting its margins, and turns a short press
 * into a click. ACTION_DOWN records the time and a reference point, ACTION_MOVE moves the view
 * when the step is in range, and ACTION_UP under 150 ms calls performClick.
 */
package com.mironia.ss.app.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Calendar;

public class ShoutItemViewOnTouchListener implements View.OnTouchListener {

	private static final int MAX_CLICK_DURATION = 150;
	private long startClickTime;

	private float mPrevX = 0;
	private float mPrevY = 0;

	@Override
	public boolean onTouch(final View view, final MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			onActionDown(view);
			return false;
		case MotionEvent.ACTION_UP:
			if (onActionUp()) {
				// A quick release returns false after the click; a slower one falls through and
				// consumes the event.
				view.performClick();
				return false;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (onActionMove(view, event)) {
				return true;
			}
			break;
		default:
			break;
		}
		return true;
	}

	private boolean onActionMove(View view, MotionEvent event) {
		float currX = event.getRawX();
		float currY = event.getRawY();

		int maxX = ((RelativeLayout) view.getParent()).getMeasuredWidth();
		int maxY = ((RelativeLayout) view.getParent()).getMeasuredHeight();

		// Both offsets must be at least a fifth of the view's size and below the parent's size
		// minus the view's. For example, a 100 px wide view in a 500 px parent needs an x offset
		// from 20 up to 400.
		boolean validx = ((currX - mPrevX) >= (view.getMeasuredWidth() / 5))
				&& ((currX - mPrevX) < (maxX - view.getMeasuredWidth()));
		boolean validy = ((currY - mPrevY) >= (view.getMeasuredHeight() / 5))
				&& ((currY - mPrevY) < (maxY - view.getMeasuredHeight()));

		if (validx && validy) {
			ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(view.getLayoutParams());
			marginParams.setMargins((int) (currX - mPrevX), (int) (currY - mPrevY), 0, 0);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);
			view.setLayoutParams(layoutParams);
			return true;
		}
		return false;
	}

	private boolean onActionUp() {
		long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
		if (clickDuration < MAX_CLICK_DURATION) {
			return true;
		}
		return false;
	}

	private void onActionDown(View view) {
		startClickTime = Calendar.getInstance().getTimeInMillis();
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// This is the screen position minus the left margin plus half the width. At screen x 300,
		// margin 250 and width 100 it is 100, so a finger at 400 sets the margin to 300 and
		// centres the view under the finger.
		mPrevX = location[0] - ((RelativeLayout.LayoutParams) view.getLayoutParams()).leftMargin + (view.getWidth() / 2);
		mPrevY = location[1] - ((RelativeLayout.LayoutParams) view.getLayoutParams()).topMargin + (view.getHeight() / 2);
	}
}

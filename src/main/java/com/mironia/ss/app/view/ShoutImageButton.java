/*
 * A round image button that darkens part of itself to show a countdown. A one-second scheduler
 * thread subtracts 1000 from millWorker and requests a redraw. onDraw copies Tardis.getRestTime()
 * into millWorker and millSaved whenever it differs from millSaved, then draws a translucent black
 * circle inside a circular clip, offset sideways according to the remaining whole seconds. The
 * scheduler thread and the UI thread share both fields, so each access goes through methods
 * synchronized on the button.
 */
package com.mironia.ss.app.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.mironia.ss.app.R;
import com.mironia.ss.app.utils.Tardis;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ShoutImageButton extends ImageButton {
	
	private Paint paint = new Paint();
	private SharedPreferences sharedPreferences;
	/**
	 * Starts at -1 so the first draw resyncs from the rest time, unless that is also -1.
	 */
	private long millSaved = -1;
	private long millWorker = -1;
	private ScheduledExecutorService scheduler;

	public ShoutImageButton(Context context) {
		super(context);
		init();
	}

	public ShoutImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ShoutImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		sharedPreferences = getContext().getSharedPreferences(
				getContext().getString(R.string.prefs_key), Context.MODE_PRIVATE);
		// Each instance starts its own one-thread scheduler; the first tick comes one second after
		// construction, and detaching the button from its window shuts it down.
		scheduler = Executors.newSingleThreadScheduledExecutor();
		scheduler.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				// One step under the lock, so a reset in onDraw is not overwritten.
				synchronized (ShoutImageButton.this) {
					setMillWorker(getMillWorker() - 1000);
				}
				ShoutImageButton.this.postInvalidate();
			}
		}, 1, 1, TimeUnit.SECONDS);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Scheduling happens only in the constructors, so a button that is detached and then
		// attached again no longer ticks.
		scheduler.shutdown();
		super.onDetachedFromWindow();
	}

	public synchronized long getMillSaved() {
		return millSaved;
	}

	public synchronized void setMillSaved(long millSaved) {
		this.millSaved = millSaved;
	}

	public synchronized long getMillWorker() {
		return millWorker;
	}

	public synchronized void setMillWorker(long millWorker) {
		this.millWorker = millWorker;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			try {
				synchronized (this) {
					if (Tardis.getRestTime() != getMillSaved()) {
						setMillSaved(Tardis.getRestTime());
						setMillWorker(Tardis.getRestTime());
					}
				}
				long mill = getMillWorker();
				// The division is done on longs before the float conversion, so 1999 ms gives 1
				// second.
				float res = mill / 1000;
				Path path = new Path();
				path.addCircle(getWidth() / 2, getHeight() / 2, (getWidth() / 2) - 2, Path.Direction.CW);
		        canvas.clipPath(path);
				// The offset works out to (width - 2) * seconds / 300. With width 102, 300 seconds
				// moves the shade 100 px, almost out of the clip, and 150 seconds moves it 50 px,
				// covering about half.
				if (mill > 0) {
					paint.setColor(Color.BLACK);
					paint.setAlpha(98);
					// shift the shade to the right as the remaining seconds run out
					float distance = getWidth() - 2 - ((300.0F - res) / 300.0F)
							* (getWidth() - 2);
					canvas.save();
					canvas.translate(distance, 0);
					canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2, paint);
					canvas.restore();
				}
			} catch (Exception e) {
			}
		}
	}
}

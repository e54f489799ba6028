package com.renverix.india.romantic.songs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the tick on the UI thread every half second between start and stop.
 */
public class BlinkTask {
	private static final int PERIOD_MILLISECS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, PERIOD_MILLISECS);
		}
	};

	public BlinkTask(Runnable tick) {
		this.tick = tick;
	}

	/** A second start while running changes nothing. */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(loop, PERIOD_MILLISECS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}

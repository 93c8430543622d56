/*
 * Calls onTick after interval on an Android Handler, once or repeatedly, using message code 27.
 * start replaces any pending tick, and stop removes pending ticks.
 */
package club.cynotor.base.util;

import android.os.Handler;
import android.os.Message;

/**
 * 周期定时器
 *
 */
public abstract class RepeatingTimer {

	private long interval;
	private boolean stopped;
	private boolean repeat;
	private TimerHandler handler;

	public RepeatingTimer(long interval, boolean repeat) {
		super();
		this.interval = interval;
		this.stopped = true;
		this.repeat = repeat;
		// The no-argument Handler binds to the constructing thread's Looper, so that thread needs
		// one, and onTick runs on it.
		this.handler = new TimerHandler();
	}

	/**
	 * 定时器操作
	 */
	protected abstract void onTick();

	public void start() {
		stopped = false;
		handler.removeMessages(27);
		handler.sendEmptyMessageDelayed(27, interval);
	}

	public void stop() {
		stopped = true;
		handler.removeMessages(27);
	}

	protected long getInterval() {
		return interval;
	}

	private class TimerHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (stopped) {
				return;
			}
			if (msg.what == 27) {
				onTick();
				if (repeat && !stopped) {
					handler.sendEmptyMessageDelayed(27, getInterval());
				} 
			} else {
				super.handleMessage(msg);
			}
		}
	}

}

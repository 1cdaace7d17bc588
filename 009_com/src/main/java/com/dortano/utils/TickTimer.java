package com.dortano.utils;

import com.dortano.handler.ErrorReporter;

/**
 * Counts ticks on its own thread and posts each one to the handler as a message whose code is the
 * id: 32768 ticks every 200 ms, the other timers every second.
 */
public class TickTimer implements Runnable {
	private final int id;
	private volatile int count = 0;
	private volatile boolean running = true;

	public TickTimer(int id) {
		this.id = id;
	}

	public void run() {
		long period = id == 32768 ? 200 : 1000;
		while (running) {
			try {
				Thread.sleep(period);
			} catch (InterruptedException e) {
				break;
			}
			count++;
			if (running) {
				ErrorReporter.sendEmpty(id);
			}
		}
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void stop() {
		running = false;
	}
}

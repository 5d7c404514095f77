package com.zalvovan.log.impl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One background thread that runs the queued log tasks one at a time, in the order they were put.
 */
public class LogThread {
	private static final String TAG = "LogThread";

	private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();

	private static class LogThreadHolder {
		final static LogThread instance = new LogThread();
	}

	public static LogThread getInstance() {
		return LogThreadHolder.instance;
	}

	private LogThread() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						queue.take().run();
					} catch (InterruptedException e) {
						return;
					} catch (RuntimeException e) {
						// One failing task does not stop the ones queued after it.
						e.printStackTrace();
					}
				}
			}
		}, TAG);
		thread.setDaemon(true);
		thread.start();
	}

	public void put(Runnable task) {
		if (task != null) {
			queue.add(task);
		}
	}
}

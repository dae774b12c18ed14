package com.cylara.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs short background tasks off the caller's thread. Threads are made as needed, so a task that
 * blocks (a single location fix waits up to 5 s) does not hold up the others. They are daemon
 * threads and never keep the process alive.
 */
public final class TaskExecutor {
	private static final TaskExecutor instance = new TaskExecutor();
	/**
	 * A cached pool reuses idle threads and ends those idle for 60 seconds; it sets no upper
	 * thread count.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable task) {
			// Every thread gets the same name.
			Thread thread = new Thread(task, "TaskExecutor");
			thread.setDaemon(true);
			return thread;
		}
	});
	private TaskExecutor() {
	}
	public static TaskExecutor getInstance() {
		return instance;
	}
	public void execute(Runnable task) {
		executor.execute(task);
	}
}

package com.rallevo.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requests off the UI thread; screens post their results back through their handler.
 */
public class AsyncExecuter {
	private static AsyncExecuter instance;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	public static synchronized AsyncExecuter getInstance() {
		if (instance == null) {
			instance = new AsyncExecuter();
		}
		return instance;
	}

	public void execute(Runnable runnable) {
		executor.execute(runnable);
	}
}

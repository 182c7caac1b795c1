/*
 * Lazily builds one process-wide fixed thread pool behind a holder-class singleton. After
 * shutdownExecutor, the next getExecutor call builds a fresh pool.
 */
package com.dravelin.face.match.engine.support;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorHolder {

	private ExecutorHolder() {
	}
	
	private volatile ExecutorService executor = null;

	private static class InstanceHolder {
		private static ExecutorHolder INSTANCE = new ExecutorHolder();
	}

	public static ExecutorHolder getInstance() {
		return InstanceHolder.INSTANCE;
	}

	
	public ExecutorService getExecutor(){
		// This is double-checked locking: the volatile field lets the unlocked first read see a
		// fully built pool.
		if (executor == null) {
			synchronized (ExecutorHolder.class) {
				if (executor == null) {
					int cpuNums = Runtime.getRuntime().availableProcessors();
					// Six or more processors give 4 threads and fewer give 2, so for example an
					// 8-core machine gets 4.
					int maxPoolSize = cpuNums >= 6 ? 4 : 2;
					executor = Executors.newFixedThreadPool(maxPoolSize);
				}
			}
		}
		return executor;
	}
	
	public void shutdownExecutor(){
		synchronized (ExecutorHolder.class) {
			if(executor != null && !executor.isShutdown()){
				executor.shutdown();
				// Setting the field to null lets getExecutor build a new pool, while tasks already
				// submitted still finish.
				executor = null;
			}
		}
	}
	
}

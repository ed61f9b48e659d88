/*
 * Static pass-throughs to a ListeningScheduledExecutorService; each forwards its arguments
 * unchanged and returns the executor's handle typed as a plain ScheduledFuture.
 */
package com.google.common.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class ListeningScheduledExecutorServiceHelpers {

	public static ScheduledFuture<?> schedule(
			ListeningScheduledExecutorService exec, Runnable task, long delay,
			TimeUnit timeUnit) {
		return exec.schedule(task, delay, timeUnit);
	}

	public static <V> ScheduledFuture<V> schedule(
			ListeningScheduledExecutorService exec, Callable<V> task,
			long delay, TimeUnit timeUnit) {
		return exec.schedule(task, delay, timeUnit);
	}

	/**
	 * Fixed rate: runs start at initialDelay, initialDelay + period, initialDelay + 2*period and
	 * so on, however long each run takes.
	 */
	public static ScheduledFuture<?> scheduleAtFixedRate(
			ListeningScheduledExecutorService exec, Runnable command,
			long initialDelay, long period, TimeUnit unit) {
		return exec.scheduleAtFixedRate(command, initialDelay, period, unit);
	}

	/**
	 * Fixed delay: each run starts delay after the previous one finishes, so with a 1 s delay and
	 * 3 s runs, starts are 4 s apart.
	 */
	public static ScheduledFuture<?> scheduleWithFixedDelay(
			ListeningScheduledExecutorService exec, Runnable command,
			long initialDelay, long delay, TimeUnit unit) {
		return exec.scheduleWithFixedDelay(command, initialDelay, delay, unit);
	}
}

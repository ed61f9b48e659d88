/*
 * Static pass-throughs that hand each task to the given ListeningExecutorService's submit and
 * return the result typed only as a plain Future, adding no behaviour of their own.
 */
package com.google.common.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public abstract class ListeningExecutorServiceHelpers {

	public static Future<?> submit(ListeningExecutorService exec,
			Runnable task) {
		return exec.submit(task);
	}

	public static <T> Future<T> submit(
			ListeningExecutorService exec, Runnable task, T result) {
		return exec.submit(task, result);
	}

	public static <T> Future<T> submit(
			ListeningExecutorService exec, Callable<T> task) {
		return exec.submit(task);
	}
}

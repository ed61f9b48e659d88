/*
 * Supplies one lazily created Handler on a maximum-priority HandlerThread started at class load,
 * so work posted to it runs in order off the caller's thread.
 */
package app.util;

import android.os.Handler;
import android.os.HandlerThread;

public class HttpWorkerHandler extends Handler
{
	private static HttpWorkerHandler instance;
	private static HandlerThread workerThread = new HandlerThread("HttpBackgroundWorker");

	static
	{
		workerThread.setPriority(Thread.MAX_PRIORITY);
		workerThread.start();
	}

	public static HttpWorkerHandler getInstance()
	{
		if (instance == null)
		{
			instance = new HttpWorkerHandler();
		}

		return instance;
	}

	private HttpWorkerHandler()
	{
		super(workerThread.getLooper());
	}
}

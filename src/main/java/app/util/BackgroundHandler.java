package app.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Provides a global background thread handler which can be used to queue references to Runnables
 * to be executed in the background.
 */
public class BackgroundHandler extends Handler {
  private static BackgroundHandler instance = null;
  private static HandlerThread handlerThread = new HandlerThread("BackgroundWorker");


  static {
    // Started before any instance exists, because getLooper() only returns a looper once the
    // thread is running.
    handlerThread.start();
  }


  private BackgroundHandler() {
    // Assign this Handler to the background HandlerThread's Looper
    super(handlerThread.getLooper());
  }


  /**
   * All posted Runnables run one at a time on the single BackgroundWorker thread.
   */
  public static BackgroundHandler getInstance() {
    if (instance == null) {
      instance = new BackgroundHandler();
    }
    return instance;
  }

}

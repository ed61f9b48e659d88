/*
 * Runs Runnables on one shared thread pool sized from the processor count. getInstance lazily
 * creates the executor, whose constructor builds the pool through createThreadPool, and execute
 * then hands each task to that pool.
 */
package app.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Provides a global background thread work executor which can be used to execute references to Runnables
 */
public class BackgroundExecutor {
  private static BackgroundExecutor instance = null;
  private final BlockingQueue workQueue;
  private int corePoolSize;
  private int maxPoolSize;

  private ThreadPoolExecutor threadPool;

  private static int cpuCount = Runtime.getRuntime().availableProcessors();
  private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;


  public BackgroundExecutor() {
    // With 4 processors this gives 5 core threads and a maximum of 9.
    this.corePoolSize = cpuCount + 1;
    this.maxPoolSize = cpuCount * 2 + 1;
    this.workQueue = new LinkedBlockingQueue();

    if (threadPool == null) {
      synchronized (BackgroundExecutor.class) {
        if (threadPool == null) {
          createThreadPool();
        }
      }
    }
  }

  public static BackgroundExecutor getInstance() {
    if (instance == null) {
      instance = new BackgroundExecutor();
    }
    return instance;
  }

  public void execute(Runnable runnable){
    threadPool.execute(runnable);
  }

  public void createThreadPool() {
    // 1s keep alive time.
    threadPool = new ThreadPoolExecutor(this.corePoolSize, this.maxPoolSize,
            1, keepAliveUnit, this.workQueue);
    // Core threads also time out, so an idle pool drops to no threads; once all core threads
    // exist, further tasks wait in the unbounded queue.
    threadPool.allowCoreThreadTimeOut(true);
    threadPool.prestartCoreThread();
  }

}

/*
 * Runs tasks on one lazily created worker thread, and tears that thread down whenever no posted
 * task is left. postToEventThread counts pending tasks under the class lock and creates a
 * single-thread executor whose factory records its worker in the static thread field.
 * isEventThread compares against that field, and runOnEventThread uses it to run a task inline
 * instead of queueing it. When the last counted task finishes, the executor is shut down and both
 * fields are cleared, so the next post starts a fresh thread.
 */
package event;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 一个事件线程的抽象，只有一个线程的线程池。
 */
public class EventThread extends Thread {
    /**
     * Set by the factory when the executor creates its worker and cleared along with the executor;
     * while it is null, isEventThread returns false for every caller.
     */
    private static EventThread thread;

    private static final Logger logger =
            Logger.getLogger(EventThread.class.getName());

    private static ExecutorService executor;
    private static final ThreadFactory threadFactory =
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    thread = new EventThread(r);
                    thread.setName("EventThread");
                    thread.setDaemon(
                            Thread.currentThread().isDaemon()); // inherit the caller's daemon status
                    return thread;
                }
            };

    /** Runs the given task on the event thread, either immediately, or by posting to the queue. */
    public static void runOnEventThread(Runnable task) {
        if (isEventThread()) {
            task.run();
        } else {
            postToEventThread(task);
        }
    }

    /** Returns true if it is run on the event thread. */
    public static boolean isEventThread() {
        return Thread.currentThread() == thread;
    }

    /**
     * Posted tasks that have not yet finished, guarded by the class lock; tasks that
     * runOnEventThread runs inline are not counted.
     */
    private static int taskCount = 0;

    /** Posts the given task to the event thread. */
    public static void postToEventThread(final Runnable task) {
        Executor exec;
        synchronized (EventThread.class) {
            taskCount++;
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor(threadFactory);
            }
            exec = executor;
        }
        exec.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } catch (final Throwable t) {
                            logger.log(Level.SEVERE, "Task threw exception", t);
                            throw t;
                        } finally {
                            // Runs even when the task throws; e.g. two posts raise the count to 2,
                            // the first finish leaves 1, and the second finish shuts the executor
                            // down and forgets its thread.
                            synchronized (EventThread.class) {
                                taskCount--;
                                if (taskCount == 0) {
                                    executor.shutdown();
                                    executor = null;
                                    thread = null;
                                }
                            }
                        }
                    }
                });
    }

    private EventThread(Runnable r) {
        super(r);
    }
}

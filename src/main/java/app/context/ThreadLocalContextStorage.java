package app.context;

import java.util.logging.Level;
import java.util.logging.Logger;

final class ThreadLocalContextStorage extends TaskContext.ContextStorage {
    private static final Logger logger = Logger.getLogger(ThreadLocalContextStorage.class.getName());

    /**
     * Per-thread slot where null stands for ROOT, so current() never returns null.
     */
    static final ThreadLocal<TaskContext> currentContext = new ThreadLocal<TaskContext>();

    @Override
    public TaskContext current(){
        TaskContext current = currentContext.get();
        if (current == null) {
            current = TaskContext.ROOT;
        }
        return current;
    }

    @Override
    public void detach(TaskContext taskContext, TaskContext toAttach) {
        // A mismatched detach is only logged; the context is still restored.
        if (current() != taskContext) {
            logger.log(Level.SEVERE, "Context was not attached when detaching", new Throwable().fillInStackTrace());
        }
        // The root context is stored as null
        if (toAttach != TaskContext.ROOT) {
            currentContext.set(toAttach);
        } else {
            currentContext.set(null);
        }
    }

    @Override
    public TaskContext attach(TaskContext taskContext) {
        // Returned so the caller can hand it back to detach later.
        TaskContext previous = current();
        currentContext.set(taskContext);
        return previous;
    }
}

/*
 * Keeps the gRPC current Context per thread in a ThreadLocal, storing ROOT as null. doAttach
 * installs a context and returns the previous one, which the caller later hands to detach as
 * toAttach so that it is restored.
 */
package app.context;

import io.grpc.Context;

import java.util.logging.Level;
import java.util.logging.Logger;

final class ThreadLocalContextStorage extends Context.Storage {
    private static final Logger logger = Logger.getLogger(ThreadLocalContextStorage.class.getName());

    static final ThreadLocal<Context> currentContext = new ThreadLocal<Context>();

    @Override
    public Context current(){
        Context current = currentContext.get();
        // An unset thread reads as ROOT, which matches detach storing null for ROOT.
        if (current == null) {
            current = Context.ROOT;
        }
        return current;
    }

    @Override
    public void detach(Context taskContext, Context toAttach) {
        if (current() != taskContext) {
            // The mismatch is only logged with a stack trace; the restore below still runs and
            // nothing is thrown.
            logger.log(Level.SEVERE, "Context was not attached when detaching", new Throwable().fillInStackTrace());
        }
        // The root context is stored as null
        if (toAttach != Context.ROOT) {
            currentContext.set(toAttach);
        } else {
            currentContext.set(null);
        }
    }

    @Override
    public Context doAttach(Context taskContext) {
        Context previous = current();
        currentContext.set(taskContext);
        return previous;
    }
}

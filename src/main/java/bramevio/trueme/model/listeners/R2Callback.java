/*
 * Holder for generic callbacks with start, success and failure hooks, where failure carries a
 * FAIL_REASON plus the result. The 2FA sign-key variant fixes the result type to String.
 */
package bramevio.trueme.model.listeners;

import bramevio.trueme.model.Constants;

public class R2Callback {

    public interface DefaultCallback<T> {
        void onStart();
        void onSucceeded(T result);
        void onFailed(Constants.FAIL_REASON failReason, T result);
    }

    public interface Auth2faSignKeyCallback extends DefaultCallback<String> {}
}

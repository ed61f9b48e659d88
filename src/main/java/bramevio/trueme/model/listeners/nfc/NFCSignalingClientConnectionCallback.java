/*
 * Holds a generic callback with start, success and failure hooks; a failure carries a
 * Constants.FAIL_REASON and data.
 */
package bramevio.trueme.model.listeners.nfc;

import bramevio.trueme.model.Constants;

public class NFCSignalingClientConnectionCallback {

    public interface DefaultCallback<T> {
        void onStart();
        void onSucceeded(T data);
        void onFailed(final Constants.FAIL_REASON reason, T data);
    }
}

/*
 * Holds the callback interface AuthApi uses to report each request's outcome.
 */
package bramevio.trueme.cloud;

public class Callback {

    public interface AuthCallback {
        void onSucceeded(Status output);
        void onFailed(String errorMessage);
    }
}

package listener;

/**
 * Result of the cloud storage step (RubyCloudStorageFragment): the user confirmed the enabled
 * storage, or enabling it failed with a failure code and the cloud's error code.
 */
public interface FailureListener {
    void onActionConfirmed();

    void onStorageError(int failureCode, int rubyErrorCode);
}

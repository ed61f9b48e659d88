package listener;

/**
 * Result of the enterprise user sync (EnterpriseUserFragment).
 */
public interface ContactSyncListener {
    void onContactSyncSucceeded();

    void onContactSyncFailed(int failureCode, int rubyErrorCode);
}

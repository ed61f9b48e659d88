package bramevio.trueme.model.listeners;

/**
 * Add-account events. Each carries the sender's username and e-mail; an incoming request also
 * carries a group name.
 */
public interface OnRubyAccountListener {
    void onAddAccountBeRequested(String accountUsername, String accountMail, String groupName);
    void onAddAccountApprove(String accountUsername, String accountMail);
    void onAddAccountReject(String accountUsername, String accountMail);
    void onAddAccountBeRejected(String accountUsername, String accountMail);
    void onAddAccountApproveAckFail(String accountUsername, String accountMail);
}

package bramevio.trueme.model.listeners;

/**
 * Add-account events. Each carries cnt and ruby; an incoming request also carries a uuid.
 */
public interface OnRubyAccountListener {
    void onAddAccountBeRequested(String cnt, String ruby, String uuid);
    void onAddAccountApprove(String cnt, String ruby);
    void onAddAccountReject(String cnt, String ruby);
    void onAddAccountBeRejected(String cnt, String ruby);
    void onAddAccountApproveAckFail(String cnt, String ruby);
}

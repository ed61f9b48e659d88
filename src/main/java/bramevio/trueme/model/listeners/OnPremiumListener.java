/*
 * Signals to refresh the info-center list or the R2Box transaction list.
 */
package bramevio.trueme.model.listeners;

public interface OnPremiumListener {
    void onNotifyUpdateInfoCenterList();
    void onNotifyUpdateR2BoxTransactionList();
}

/*
 * Progress, finish and failure notifications for a PIN code operation.
 */
package bramevio.trueme.model.listeners;

public interface OnPinCodeListener {
    void onNotifyPinCodeFinish();
    void onNotifyPinCodeFailed();
    void onNotifyPinCodeProgress();
}

package app.callback;

/**
 * Handed to the recharge picker, which only dismisses itself after a choice.
 */
public interface RechargeCallback {
}

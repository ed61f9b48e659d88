/*
 * Recovery outcomes: success, a RestfulError failure, or an exists or not-exists answer.
 */
package bramevio.trueme.model.listeners;

import bramevio.trueme.cloud.ruby.model.RestfulError;

public interface OnRubyCloudRecoveryCallback {
    void onSucceeded();
    void onFailed(RestfulError error);
    void onExist();
    void onNotExist();
}

/*
 * Outcome of a cloud call: success with no data, or a failure carrying a RestfulError.
 */
package bramevio.trueme.model.listeners;

import bramevio.trueme.cloud.ruby.model.RestfulError;

public interface OnRubyCloudCallback {
    void onSucceeded();

    void onFailed(RestfulError error);
}

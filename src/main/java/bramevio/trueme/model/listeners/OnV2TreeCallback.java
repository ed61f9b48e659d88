/*
 * Subtree fetch result: a GetSubTreesResp on success, or a RestfulError on failure.
 */
package bramevio.trueme.model.listeners;

import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.v2.GetSubTreesResp;

public interface OnV2TreeCallback {

    void onSucceeded(GetSubTreesResp resp);

    void onFailed(RestfulError error);
}

/*
 * Account lookup outcome: a ContactShortcut on success, a RestfulError on failure, or a not-found
 * signal.
 */
package bramevio.trueme.model.listeners;

import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.model.models.ContactShortcut;

public interface OnRubyAccountCallback {

    void onSucceeded(ContactShortcut contactShortcut);

    void onFailed(RestfulError error);

    void onNotFound();
}

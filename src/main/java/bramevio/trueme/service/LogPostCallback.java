/*
 * Receives the result of posting an ended call's log to the cloud. Both outcomes only log, so the
 * call-ending flow continues the same way either way.
 */
package bramevio.trueme.service;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.RubyLog;

import app.util.DebugLog;

class LogPostCallback implements Callback.PostLogCallback {

    final CallEventListener listener;

    LogPostCallback(CallEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSucceeded(RubyLog ret) {
        DebugLog.logDebug(VoipService.logTag, "RubyCloudApi.postLogCall() onSucceeded");
    }

    @Override
    public void onFailed(RestfulError error) {
        DebugLog.logWarn(VoipService.logTag, "RubyCloudApi.postLogCall() onFailed");
    }
}

/*
 * Handles the reply to a link-to-parent request for one item of a batch of count items. On
 * success, it logs the response as JSON and requests a fresh file list for the signed-up contact's
 * email. It passes a FileListCallback that reads this callback's activity, index and count. On
 * failure, only the last item (index == count - 1) dismisses the progress dialog and finishes the
 * activity. Any non-empty error message is logged as well.
 */
package bramevio.trueme.newfile;

import android.text.TextUtils;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.LinkToParentX3FileResp;
import bramevio.trueme.model.X3Manager;

import com.google.gson.Gson;

import app.util.DebugLog;
import app.util.WalletUtils;

class LinkToParentCallback implements Callback.DefaultCallback {
    final FileModeActivity activity;
    final int count;
    final int index;

    LinkToParentCallback(FileModeActivity activity, int index, int count) {
        this.activity = activity;
        this.index = index;
        this.count = count;
    }

    public void handleLinkResponse(LinkToParentX3FileResp linkToParentX3FileResp) {
        DebugLog.logDebug(FileModeActivity.TAG, "linkToParentX3File()");
        DebugLog.logDebugFormatIfEnabled(FileModeActivity.TAG, "linkToParentX3File(),  res = %s", new Gson().toJson(linkToParentX3FileResp));
        X3Manager.getInstance().getS3p2pFileList("FileModeActivity", "", false, WalletUtils.loadSignUpContactOrNull().getEmail(), new FileListCallback(this));
    }

    public void onFailed(RestfulError restfulError) {
        DebugLog.logDebug(FileModeActivity.TAG, "getS3p2pFileList(), dismissDialog");
        // With count 4, only index 3 closes the dialog here; a failure at a lower index leaves the
        // dialog showing.
        if (this.index == this.count - 1) {
            this.activity.runOnUiThread(new LinkFailRunnable(this));
            this.activity.finishIfAlive();
        }
        // The dialog and finish steps above run even when restfulError is null; only the logging
        // needs a non-empty message.
        if (restfulError != null) {
            String message = restfulError.getMessage();
            if (!TextUtils.isEmpty(message)) {
                DebugLog.logError(FileModeActivity.TAG, "linkToParentX3File.onFailed: errorMessage = " + message);
            }
        }
    }

    public void onSucceeded(Object res) {
        // The cast expects a LinkToParentX3FileResp; any other object type throws
        // ClassCastException here.
        handleLinkResponse((LinkToParentX3FileResp) res);
    }
}

/*
 * Handles the reply to the sender-permissions request made after a download. A failure is only
 * logged, and only when it carries a non-empty message. On success the response is logged as JSON,
 * and the downloaded file's checksum is added to the R2 block list unless the sender is the user's
 * own contact or the response has no receiver.
 */
package bramevio.trueme.model;

import android.text.TextUtils;

import app.util.DebugLog;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.enterprise.GetPermissionsResp;
import bramevio.trueme.cloud.ruby.model.enterprise.R2BackUpPermissions;

import com.google.gson.Gson;

class PermissionsCallback implements Callback.DefaultCallback<GetPermissionsResp> {

    final FileDownloadCallback owner;
    final String checksum;

    PermissionsCallback(FileDownloadCallback owner, String checksum) {
        this.owner = owner;
        this.checksum = checksum;
    }

    @Override
    public void onFailed(final RestfulError error) {
        if (error != null) {
            String errorMessage = error.getMessage();
            if (!TextUtils.isEmpty(errorMessage)) {
                DebugLog.logError("ShareFileServiceManager", "getPermissions.onFailed: errorMessage = " + errorMessage);
            }
        }
    }

    @Override
    public void onSucceeded(final GetPermissionsResp resp) {
        DebugLog.logDebug("ShareFileServiceManager", "onDownloadFinish, getPermissions.onSucceeded()");
        Gson gson = new Gson();


        DebugLog.logDebugIfEnabled("ShareFileServiceManager", "onDownloadFinish, getPermissions = " + gson.toJson(resp));

        DownloadLogCallback callbackData = owner.runnable.callback;
        // A null contact shortcut counts as not self, so the check goes on to the response.
        boolean bIsMySelf = ((callbackData.senderContactShortcut != null) && (callbackData.senderContactShortcut.isSelfContact()));
        if (bIsMySelf) {
            // skip to store r2 block list for myself
            return;
        }

        if (resp == null) {
            return;
        }
        if (resp.receiver == null) {
            return;
        }

        R2BackUpPermissions receiver = resp.receiver;
        // The checksum is stored when the receiver has no permissions object, or when decrypt_out
        // does not contain "enable"; a decrypt_out that contains "enable" stores nothing.
        if (receiver.permissions == null) {
            SharedPrefManager.getInstance().saveR2FiletBlockList(checksum);
        } else if (!receiver.permissions.decrypt_out.contains("enable")) {
            SharedPrefManager.getInstance().saveR2FiletBlockList(checksum);
        }
    }
}

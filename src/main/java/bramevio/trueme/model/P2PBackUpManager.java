package bramevio.trueme.model;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.enterprise.GetPermissionsResp;
import bramevio.trueme.cloud.ruby.model.enterprise.R2BackUpList;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import util.AppLogger;
import util.FileUtils;

/**
 * The peer-to-peer backup accounts of a domain: the accounts that get a copy of each message sent
 * between two domains. The lists come from the server's permissions and are kept in the prefs.
 */
public class P2PBackUpManager {
    private static final String TAG = AppLogger.getTagPrefix() + "P2PBackUpManager";

    private static P2PBackUpManager sInstance;

    public static synchronized P2PBackUpManager getInstance() {
        if (sInstance == null) {
            sInstance = new P2PBackUpManager();
        }
        return sInstance;
    }

    /**
     * Fetches the permissions of the contact's domain unless its backup accounts are known.
     */
    public void initP2PBackUpList(String email) {
        if (getDomainPermissionsAccount(FileUtils.getDomainFromEmail(email)).isEmpty()) {
            getPermissions(email, null);
        }
    }

    public Set<String> getDomainPermissionsAccount(String domain) {
        return X3Manager.getInstance().getDomainPermissionsAccount(domain);
    }

    /**
     * Saves the backup lists of both sides of the permissions answer, then reports to the callback.
     */
    public void getPermissions(String email, final Callback.NormalCallback callback) {
        RubyCloudApi.getInstance().getPermissions(email, new Callback.DefaultCallback<GetPermissionsResp>() {
            @Override
            public void onSucceeded(GetPermissionsResp response) {
                if (response != null && response.receiver != null && response.receiver.backup_list != null) {
                    for (R2BackUpList backup : response.receiver.backup_list) {
                        SharedPrefManager.getInstance().saveR2BackUpList(backup);
                    }
                }
                if (response != null && response.sender != null && response.sender.backup_list != null) {
                    for (R2BackUpList backup : response.sender.backup_list) {
                        SharedPrefManager.getInstance().saveR2BackUpList(backup);
                    }
                }
                if (callback != null) {
                    callback.onSucceeded();
                }
            }

            @Override
            public void onFailed(RestfulError error) {
                AppLogger.logError(TAG, "getPermissions.onFailed: " + (error != null ? error.getMessage() : ""));
                if (callback != null) {
                    callback.onFail();
                }
            }
        });
    }

    /**
     * The backup entries (JSON of R2BackUpList) of the sender's domain and, when it differs, of the
     * receiver's domain.
     */
    public List<String> getP2PR2BackUpList(String from, String to) {
        String fromDomain = FileUtils.getDomainFromEmail(from);
        String toDomain = FileUtils.getDomainFromEmail(to);
        Set<String> backUpSet = new LinkedHashSet<>(X3Manager.getInstance().getDomainPermissionsR2BackUpList(fromDomain));
        if (!fromDomain.equalsIgnoreCase(toDomain)) {
            backUpSet.addAll(X3Manager.getInstance().getDomainPermissionsR2BackUpList(toDomain));
        }
        return new ArrayList<>(backUpSet);
    }
}

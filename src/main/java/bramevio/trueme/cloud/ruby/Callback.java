/*
 * Groups the callback interfaces through which asynchronous API calls hand back their results.
 * Most extend DefaultCallback, fixing its type to a response model, and receive either that value
 * or a RestfulError. The others declare their own success and failure methods, and many of those
 * report failure without a reason. DefaultFoundCallback adds a third outcome for a missing
 * resource.
 */
package bramevio.trueme.cloud.ruby;

import android.net.Uri;

import bramevio.trueme.cloud.ruby.model.AccessToken;
import bramevio.trueme.cloud.ruby.model.Account;
import bramevio.trueme.cloud.ruby.model.AllContactsResponse;
import bramevio.trueme.cloud.ruby.model.CheckExistResponse;
import bramevio.trueme.cloud.ruby.model.Key;
import bramevio.trueme.cloud.ruby.model.Profile;
import bramevio.trueme.cloud.ruby.model.R9Account;
import bramevio.trueme.cloud.ruby.model.RegistrationResponse;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.RubyLog;
import bramevio.trueme.cloud.ruby.model.Status;
import bramevio.trueme.cloud.ruby.model.WebEntry;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.X3FileQuota;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.X3SecretTuple;
import bramevio.trueme.cloud.ruby.model.rr2.BulletinInfo;
import bramevio.trueme.database.model.V2TreeNodeItem;
import bramevio.trueme.model.models.ContactShortcut;

import java.util.ArrayList;
import java.util.List;

import keyproxy.KeyProxy;

/**
 * Holds only nested interfaces; callers implement them and pass the instances to API methods.
 */
public class Callback {
    /**
     * Reports a finished login with no payload, or the RestfulError that stopped it.
     */
    public interface LoginReadyCallback {
        void onSucceeded();

        void onFailed(RestfulError reason);
    }

    /**
     * The base contract: exactly one of onSucceeded with the typed result or onFailed with the
     * error is expected per call.
     */
    public interface DefaultCallback<T> {
        void onSucceeded(T o);

        void onFailed(RestfulError reason);
    }

    /**
     * Adds onNotFound as a separate outcome from onFailed; CheckExistCallback is its public
     * subtype.
     */
    interface DefaultFoundCallback<T> extends DefaultCallback<T> {

        void onNotFound();
    }

    /**
     * Besides success and failure, onConnected reports that a connection was made during a login
     * retry.
     */
    public interface AutoLoginRetryCallback {
        void onSucceeded();

        void onConnected();

        void onFail();
    }

    public interface AccountRegistrationCallback extends DefaultCallback<RegistrationResponse> {
    }

    public interface AccountVerificationCallback extends DefaultCallback<AccessToken> {
    }

    public interface AccountLoginCallback extends DefaultCallback<AccessToken> {
    }

    public interface InviteCallback extends DefaultCallback<Status> {
    }

    public interface GetAllContactsCallback extends DefaultCallback<Account[]> {
    }

    public interface GetAllContactsCallbackV2 extends DefaultCallback<AllContactsResponse> {
    }

    public interface CheckExistCallback extends DefaultFoundCallback<CheckExistResponse> {
    }

    public interface GetKeysCallback extends DefaultCallback<Key[]> {
    }

    public interface GetKeyStatusCallback extends DefaultCallback<Key> {
    }

    public interface GetDomainKeyCallback extends DefaultCallback<Key> {
    }

    public interface GetAllSupportsCallback extends DefaultCallback<R9Account[]> {
    }

    public interface GetLogsCallback extends DefaultCallback<RubyLog[]> {
    }

    public interface PostLogCallback extends DefaultCallback<RubyLog> {
    }

    public interface GetProfileCallback extends DefaultCallback<Profile> {
    }

    public interface SetAppInfoCallback extends DefaultCallback<Status> {
    }

    public interface SecondAuthResponseCallback extends DefaultCallback<Status> {
    }

    /**
     * Delivers a P2P address string on success and a java.lang.Error rather than a RestfulError on
     * failure.
     */
    public interface P2PServiceCallback<T> {
        void onSucceeded(String p2pAddress);

        void onFailed(Error error);
    }

    public interface GetWebListsCallback extends DefaultCallback<WebEntry[]> {
    }

    public interface ShareFileCallback extends DefaultCallback<String> {
    }

    public interface User_Token_Register_Complete_Callback extends DefaultCallback<Status> {
    }

    public interface DecryptCallback {
        void onSucceeded(ArrayList<Uri> uris);

        void onFail();
    }

    /**
     * Besides success, reports the owners whose data could not be decrypted out, or the owners and
     * quotas of copies to remove.
     */
    public interface DecryptOutCallback {
        void onSucceeded();
        void onCannotDecryptOut(List<String> onwners);
        void onRemoveCopy(List<X3FileQuota> ownerAndQuota);
    }


    public interface NormalCallback {
        void onSucceeded();

        void onFail();
    }

    /**
     * Carries the KeyProxy protected app data on success; failure has no reason.
     */
    public interface ProtectDataCallBack {
        void onSucceeded(KeyProxy.ProtectedAppData protectedAppData);

        void onFail();
    }

    public interface X3SecretTupleCallBack {
        void onSucceeded(X3SecretTuple x3SecretTuple);

        void onFail();
    }

    public interface R2BoxCallback {
        void onSucceeded();

        void onFail();
    }

    public interface V2TreeNodeCallBack {
        void onSucceeded(List<V2TreeNodeItem> v2TreeNodeItemList);

        void onFail();
    }

    public interface ContactShortcutCallback {
        void onSucceeded(ContactShortcut contactShortcut);

        void onFail();
    }

    public interface RR2BulletinCallback {
        void onSucceeded(ArrayList<BulletinInfo> BulletinInfoList);

        void onFail();
    }

    public interface R2EnterPrisePermissionCallback {
        void onSucceeded(ArrayList<String> PermissionList);

        void onFail();
    }
}

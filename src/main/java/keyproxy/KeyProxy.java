package keyproxy;

import android.content.Context;

import com.ix.r2.ruby.keyclient.interfaces.ECCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.KeyServerProxy;

/**
 * A key that unlocks the app: an R2 key card over BLE or the key server. It is attached, bound
 * (paired) once, then logged in with the protected app data that binding returned.
 */
public interface KeyProxy extends AbstractKeyProxy {

    enum KeyProxyType {
        R2_KEY,
        R2_SPARE_KEY,
        KEY_SERVER
    }

    enum SignatureFormat {
        DER_FORMAT,
        RS_FORMAT
    }

    /** What a binding needs: account name, service key, credential. */
    interface BindInfo {
    }

    /** The serialized form of a bound key proxy, kept by the app. */
    interface KeyDataBlob extends java.io.Serializable {
        String toHexString();
    }

    /** The account data that a binding protects and a login needs. */
    interface ProtectedAppData {
        String getAccountKeyPublic();
    }

    interface AttachListener {
        void onAttaching();

        void onAttached();

        void onDetached();

        void onAttachTimeout(int error);
    }

    interface DetachListener {
        void onDetached();
    }

    interface DiscoveryCallback {
        void onDiscoverStart();

        void onDiscovered(KeyProxy keyProxy);

        void onDiscoverFinished();
    }

    interface BindResultCallback {
        void onBindSuccess(BindInfo bindInfo, KeyDataBlob keyDataBlob);

        void onBindFail(int error);

        void onProtectSuccess(ProtectedAppData protectedAppData);

        void onProtectFail(int error);

        void onProtectedData(ProtectedAppData protectedAppData);

        void onSecureLoginFail(int error);
    }

    interface LoginResultCallback {
        void onLoginSuccess();

        void onLoginFail(int error);
    }

    interface PairListener {
        void onPairSuccess(KeyDataBlob keyDataBlob, ProtectedAppData protectedAppData);

        void onPairFail(int error);
    }

    void attach(Context context, String serialNumber, AttachListener listener);

    void detach();

    void registerDetachCallback(DetachListener listener);

    void unregisterDetachCallback(DetachListener listener);

    KeyServerProxy getServerProxy();

    void bindAndProtect(BindInfo bindInfo, BindResultCallback callback);

    void reBind(BindInfo bindInfo, ProtectedAppData protectedAppData, BindResultCallback callback);

    void login(ProtectedAppData protectedAppData, LoginResultCallback callback);

    ECCryptoProvider getECCryptoProvider();

    KeyProxyType getType();

    String getName();
}

package com.ix.sdk.key;

import android.content.Context;
import android.os.Bundle;

import com.ix.r2.ruby.keyclient.interfaces.ECCryptoCallback;
import com.ix.r2.ruby.keyclient.interfaces.ECCryptoProvider;
import com.ix.r2.ruby.keyclient.security.impl.SimpleECCryptoCallback;
import com.ix.r2.ruby.keyclient.util.DataUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import keyproxy.KeyProxy;
import util.Logger2;

/**
 * Runs the key proxy procedures of the app: OOBE (attach, then bind and protect the account
 * data), re-OOBE (attach, then bind again with the stored account data), launch (attach, then log
 * in) and signing with the account key. Listeners registered here hear about every attach, login,
 * detach and failure, with the procedure's mode.
 */
public class KeyAttacher {

    public static final String MODE_OOBE = "Perform_Mode_OOBE";
    public static final String MODE_REOOBE = "Perform_Mode_REOOBE";
    public static final String MODE_LAUNCH = "Perform_Mode_Launch";

    private static final String TAG = "KeyAttacher";

    private static final List<KeyClientListener> keyClientListeners = new CopyOnWriteArrayList<>();

    /** For each attached key proxy, the procedure whose mode its detach is reported in: the latest. */
    private static final Map<KeyProxy, ModeAttachListener> detachWatchers = new WeakHashMap<>();

    /** Hears the state of every key proxy that a procedure here drives. */
    public interface KeyClientListener {
        void onKeyProxyAttaching(String mode, KeyProxy keyProxy);

        void onKeyProxyAttached(String mode, KeyProxy keyProxy);

        void onKeyProxyLogin(String mode, KeyProxy keyProxy);

        void onKeyProxyDetached(String mode, KeyProxy keyProxy);

        void onKeyProxyFail(String mode, KeyProxy keyProxy, int error);
    }

    public interface KeyAttachListener {
        void onAttaching();

        void onAttached();

        void onOOBEDone(KeyProxy.BindInfo bindInfo, KeyProxy.KeyDataBlob keyDataBlob,
                        KeyProxy.ProtectedAppData protectedAppData);

        void onOOBEFail(int error);
    }

    public interface LaunchCallback {
        void onAttaching();

        void onAttached();

        void onLaunchDone();

        void onLaunchFail(int error);
    }

    public interface SignCallback {
        default void onStart() {
        }

        void onSucceeded(String signature);

        void onFailed(int error);
    }

    public static void addKeyClientListener(KeyClientListener listener) {
        if (listener != null && !keyClientListeners.contains(listener)) {
            keyClientListeners.add(listener);
        }
    }

    public static void removeKeyClientListener(KeyClientListener listener) {
        keyClientListeners.remove(listener);
    }

    public static void performOOBE(Context context, KeyProxy keyProxy, KeyProxy.BindInfo bindInfo,
                                   KeyAttachListener listener) {
        perform(MODE_OOBE, context, keyProxy, bindInfo, null, listener);
    }

    public static void performReOOBE(Context context, KeyProxy keyProxy, KeyProxy.BindInfo bindInfo,
                                     KeyProxy.ProtectedAppData protectedAppData, KeyAttachListener listener) {
        perform(MODE_REOOBE, context, keyProxy, bindInfo, protectedAppData, listener);
    }

    /**
     * Attach, then bind: without protected app data a first binding (bindAndProtect), with it a
     * binding again. The result comes when the account data is protected (or restored); any
     * failure on the way ends in onOOBEFail. With no logged-in key yet, the new key becomes the
     * active one.
     */
    private static void perform(final String mode, Context context, final KeyProxy keyProxy,
                                final KeyProxy.BindInfo bindInfo,
                                final KeyProxy.ProtectedAppData protectedAppData,
                                final KeyAttachListener listener) {
        Logger2.debug(TAG, "perform: mode = " + mode + ", key proxy = " + keyProxy.getName());
        keyProxy.attach(context, null, new ModeAttachListener(mode, keyProxy) {
            @Override
            void attaching() {
                listener.onAttaching();
            }

            @Override
            void attached() {
                listener.onAttached();
                KeyProxy.BindResultCallback callback = new KeyProxy.BindResultCallback() {
                    private KeyProxy.BindInfo boundInfo;
                    private KeyProxy.KeyDataBlob keyDataBlob;

                    @Override
                    public void onBindSuccess(KeyProxy.BindInfo info, KeyProxy.KeyDataBlob blob) {
                        boundInfo = info;
                        keyDataBlob = blob;
                    }

                    @Override
                    public void onBindFail(int error) {
                        failed(error);
                    }

                    @Override
                    public void onProtectSuccess(KeyProxy.ProtectedAppData data) {
                        done(data);
                    }

                    @Override
                    public void onProtectFail(int error) {
                        failed(error);
                    }

                    @Override
                    public void onProtectedData(KeyProxy.ProtectedAppData data) {
                        done(data);
                    }

                    @Override
                    public void onSecureLoginFail(int error) {
                        failed(error);
                    }

                    private void done(KeyProxy.ProtectedAppData data) {
                        KeyProxyManager manager = KeyProxyManager.getInstance();
                        if (!manager.isActiveKeyProxyLogin()) {
                            manager.setActiveKeyProxy(keyProxy);
                        }
                        notifyLogin(mode, keyProxy);
                        listener.onOOBEDone(boundInfo, keyDataBlob, data);
                    }

                    private void failed(int error) {
                        notifyFail(mode, keyProxy, error);
                        listener.onOOBEFail(error);
                    }
                };
                if (protectedAppData == null) {
                    keyProxy.bindAndProtect(bindInfo, callback);
                } else {
                    keyProxy.reBind(bindInfo, protectedAppData, callback);
                }
            }

            @Override
            void attachFailed(int error) {
                listener.onOOBEFail(error);
            }
        });
    }

    /**
     * Attach, then log in with the account data that the binding protected. On success the key
     * becomes the active key proxy.
     */
    public static void performLaunch(Context context, final KeyProxy keyProxy,
                                     final KeyProxy.ProtectedAppData protectedAppData,
                                     final LaunchCallback callback) {
        Logger2.debug(TAG, "performLaunch: key proxy = " + keyProxy.getName());
        keyProxy.attach(context, null, new ModeAttachListener(MODE_LAUNCH, keyProxy) {
            @Override
            void attaching() {
                callback.onAttaching();
            }

            @Override
            void attached() {
                callback.onAttached();
                keyProxy.login(protectedAppData, new KeyProxy.LoginResultCallback() {
                    @Override
                    public void onLoginSuccess() {
                        KeyProxyManager.getInstance().setActiveKeyProxy(keyProxy);
                        notifyLogin(MODE_LAUNCH, keyProxy);
                        callback.onLaunchDone();
                    }

                    @Override
                    public void onLoginFail(int error) {
                        notifyFail(MODE_LAUNCH, keyProxy, error);
                        callback.onLaunchFail(error);
                    }
                });
            }

            @Override
            void attachFailed(int error) {
                callback.onLaunchFail(error);
            }
        });
    }

    /**
     * Signs the text with the key proxy's account key and returns the signature as hex: DER
     * encoded, or the raw r||s form of the secure element.
     */
    public static void signByAccountKey(Context context, KeyProxy keyProxy, String text,
                                        KeyProxy.SignatureFormat format, final SignCallback callback) {
        callback.onStart();
        ECCryptoProvider provider = keyProxy == null ? null : keyProxy.getECCryptoProvider();
        if (provider == null) {
            Logger2.error(TAG, "signByAccountKey: no account key");
            callback.onFailed(ECCryptoProvider.STATUS_EMPTY_CRYTOPROVIDER);
            return;
        }
        Bundle data = new Bundle();
        data.putByteArray(ECCryptoProvider.DATA_SIGN_PLAN_DATA, text.getBytes(StandardCharsets.UTF_8));
        if (format != KeyProxy.SignatureFormat.DER_FORMAT) {
            // the secure element signs a digest: the text's SHA-256, as the key server helper gives it
            try {
                data.putByteArray(ECCryptoProvider.DATA_SIGN_DIGEST_DATA,
                        MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
            } catch (NoSuchAlgorithmException e) {
                callback.onFailed(ECCryptoProvider.STATUS_CRYTO_ERROR);
                return;
            }
        }
        ECCryptoCallback signed = new SimpleECCryptoCallback() {
            @Override
            public void onECDSASignatureReady(int status, byte[] signature) {
                if (status != ECCryptoProvider.STATUS_OK || signature == null) {
                    callback.onFailed(status == ECCryptoProvider.STATUS_OK ? ECCryptoProvider.STATUS_CRYTO_ERROR : status);
                    return;
                }
                // the account key's signature comes raw (r || s), as the secure element's does
                callback.onSucceeded(DataUtil.bytesToHexString(format == KeyProxy.SignatureFormat.DER_FORMAT
                        ? DataUtil.convertToDER(signature) : signature));
            }
        };
        provider.processCryptoData(format == KeyProxy.SignatureFormat.DER_FORMAT
                ? ECCryptoProvider.TAG_ECDSA_SIGN : ECCryptoProvider.TAG_ECDSA_SE_SIGN, data, signed);
    }

    private static void notifyLogin(String mode, KeyProxy keyProxy) {
        for (KeyClientListener l : keyClientListeners) {
            l.onKeyProxyLogin(mode, keyProxy);
        }
    }

    private static void notifyFail(String mode, KeyProxy keyProxy, int error) {
        for (KeyClientListener l : keyClientListeners) {
            l.onKeyProxyFail(mode, keyProxy, error);
        }
    }

    /**
     * Passes attach events to the registered listeners with the mode, then to the procedure. Once
     * attached, it also listens for the key proxy's detach, which the listeners hear once.
     */
    private abstract static class ModeAttachListener implements KeyProxy.AttachListener, KeyProxy.DetachListener {
        private final String mode;
        private final KeyProxy keyProxy;
        private boolean detachReported;

        ModeAttachListener(String mode, KeyProxy keyProxy) {
            this.mode = mode;
            this.keyProxy = keyProxy;
        }

        abstract void attaching();

        abstract void attached();

        abstract void attachFailed(int error);

        @Override
        public void onAttaching() {
            for (KeyClientListener l : keyClientListeners) {
                l.onKeyProxyAttaching(mode, keyProxy);
            }
            attaching();
        }

        @Override
        public void onAttached() {
            synchronized (detachWatchers) {
                ModeAttachListener previous = detachWatchers.put(keyProxy, this);
                if (previous != null && previous != this) {
                    keyProxy.unregisterDetachCallback(previous);
                }
            }
            keyProxy.registerDetachCallback(this);
            for (KeyClientListener l : keyClientListeners) {
                l.onKeyProxyAttached(mode, keyProxy);
            }
            attached();
        }

        /** The attach's own report of a detach, or the key proxy's. */
        @Override
        public void onDetached() {
            keyProxy.unregisterDetachCallback(this);
            synchronized (detachWatchers) {
                detachWatchers.remove(keyProxy, this);
            }
            if (detachReported) {
                return;
            }
            detachReported = true;
            for (KeyClientListener l : keyClientListeners) {
                l.onKeyProxyDetached(mode, keyProxy);
            }
        }

        @Override
        public void onAttachTimeout(int error) {
            notifyFail(mode, keyProxy, error);
            attachFailed(error);
        }
    }
}

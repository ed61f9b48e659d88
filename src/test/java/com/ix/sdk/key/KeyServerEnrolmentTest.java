package com.ix.sdk.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidkeystore.AndroidKeyStoreStandIn;

import com.ix.r2.ruby.keyclient.interfaces.KeyClientHostKeyCryptoProvider;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.KeyGenerator;

import keyproxy.HostKeyInfoProvider;
import keyproxy.KeyProxy;

/** Registering with the key server (its OOBE) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeyServerEnrolmentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private LocalServer server;

    static {
        KeyProxyManagerTest.trustStoreReadableWithSpongyCastleFirst();
    }

    @After
    public void stop() {
        KeyProxyManager.getInstance().enableKeyServer(false, null);
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Without a certificate in the bind info, enrolment asks for the stored licence token; with
     * none, it fails with 2004 once the key server is attached and the host key pair checked.
     */
    @Test
    public void enrolmentWithoutALicenceTokenFailsWith2004() throws Exception {
        AndroidKeyStoreStandIn.install();
        // The host key's AES key, as the app makes it in the key store when it starts.
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder("HostKey",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        generator.generateKey();

        server = LocalServer.start();
        String keyServerUrl = "http://localhost:" + server.port();
        KeyProxyManager manager = KeyProxyManager.getInstance();
        AtomicReference<String> savedHostKeyInfo = new AtomicReference<>();
        manager.setHostKeyCryptoProvider(new HostKeyInfoProvider() {
            @Override
            public String getHostKeyInfo(Context context) {
                return savedHostKeyInfo.get();
            }

            @Override
            public void setHostKeyInfo(Context context, String info) {
                savedHostKeyInfo.set(info);
            }
        });
        assertNotNull(((KeyClientHostKeyCryptoProvider) manager.getHostKeyCryptoProvider()).getECCryptoProvider(context));
        assertNotNull(savedHostKeyInfo.get());
        manager.setAccount("user@example.org");
        manager.enableKeyServer(true, keyServerUrl);

        AtomicReference<KeyProxy> keyServer = new AtomicReference<>();
        manager.startDiscovery(KeyProxy.KeyProxyType.KEY_SERVER, new KeyProxy.DiscoveryCallback() {
            @Override
            public void onDiscoverStart() {
            }

            @Override
            public void onDiscovered(KeyProxy keyProxy) {
                keyServer.set(keyProxy);
            }

            @Override
            public void onDiscoverFinished() {
            }
        });

        AtomicInteger failure = new AtomicInteger();
        KeyAttacher.performOOBE(context, keyServer.get(),
                new SerializedKeyProxy.Builder().setName("user@example.org").build(),
                new KeyAttacher.KeyAttachListener() {
                    @Override
                    public void onAttaching() {
                    }

                    @Override
                    public void onAttached() {
                    }

                    @Override
                    public void onOOBEDone(KeyProxy.BindInfo bindInfo, KeyProxy.KeyDataBlob keyDataBlob,
                                           KeyProxy.ProtectedAppData protectedAppData) {
                        failure.set(-1);
                    }

                    @Override
                    public void onOOBEFail(int error) {
                        failure.set(error);
                    }
                });
        for (int i = 0; i < 500 && failure.get() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(2004, failure.get());
    }
}

package com.ix.sdk.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;

import bramevio.trueme.Phone;

import com.ix.r2.ruby.keyclient.interfaces.KeyClientHostKeyCryptoProvider;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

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
        AtomicReference<String> savedHostKeyInfo = Phone.hostKey("user@example.org");
        server = LocalServer.start();
        KeyProxyManager manager = KeyProxyManager.getInstance();
        assertNotNull(((KeyClientHostKeyCryptoProvider) manager.getHostKeyCryptoProvider()).getECCryptoProvider(context));
        assertNotNull(savedHostKeyInfo.get());
        manager.enableKeyServer(true, "http://localhost:" + server.port());

        KeyProxyManagerTest.Outcome oobe = new KeyProxyManagerTest.Outcome();
        KeyAttacher.performOOBE(context, KeyProxyManagerTest.discover(KeyProxy.KeyProxyType.KEY_SERVER),
                new SerializedKeyProxy.Builder().setName("user@example.org").build(), oobe);
        assertEquals(2004, oobe.await());
    }

    /** A key server address may go on after its port with a path, here "/": enrolment reaches that server too. */
    @Test
    public void enrolmentAtAnAddressWithAPathAfterItsPortReachesTheKeyServer() throws Exception {
        Phone.hostKey("user@example.org");
        server = LocalServer.start();
        KeyProxyManager.getInstance().enableKeyServer(true, "http://localhost:" + server.port() + "/");

        KeyProxyManagerTest.Outcome oobe = new KeyProxyManagerTest.Outcome();
        KeyAttacher.performOOBE(context, KeyProxyManagerTest.discover(KeyProxy.KeyProxyType.KEY_SERVER),
                new SerializedKeyProxy.Builder().setName("user@example.org").build(), oobe);
        assertEquals(2004, oobe.await());
    }
}

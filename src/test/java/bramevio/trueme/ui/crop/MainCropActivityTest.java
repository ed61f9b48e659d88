package bramevio.trueme.ui.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.fiziico.r2.R;
import com.ix.r2.ruby.keyclient.KeyClientManager;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.sdk.key.KeyAttacher;
import com.ix.sdk.key.KeyProxyManager;
import com.ix.sdk.key.R2KeyProxy;
import com.ix.sdk.key.SerializedKeyProxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.KeyGenerator;

import androidkeystore.AndroidKeyStoreStandIn;
import bramevio.trueme.model.ApplicationContextHelper;
import keyproxy.HostKeyInfoProvider;
import keyproxy.KeyProxy;
import r2keycard.R2KeyCard;
import r2keycard.ShadowR2KeyCardGatt;

/** The RR2 head crop: behind the key login, the picked image is cropped square; only an RR2 account stores it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {ShadowR2KeyCardGatt.class, ShadowR2KeyCardGatt.Advertising.class})
public class MainCropActivityTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String SERVICE_KEY = "04"
            + "79be667ef9dcbbac55a06295ce870b07029bfcdb2dce28d959f2815b16f81798"
            + "483ada7726a3c4655da4fbfc0e1108a8fd17b448a68554199c47d08ffb10d4b8";
    private final Context context = RuntimeEnvironment.getApplication();

    static {
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
    }

    private static void waitFor(AtomicInteger result) throws InterruptedException {
        for (int i = 0; i < 6000 && result.get() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @After
    public void detachCard() throws InterruptedException {
        KeyClientManager.getKeyClientInstance().disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        KeyProxyManager.getInstance().setActiveKeyProxy(null);
    }

    /**
     * Detaches the card and waits until the key client has told its listeners: it tells them on its own worker
     * thread, and a connect made before that would take the late "disconnected" for its own and never answer.
     */
    private static void disconnectCard() throws InterruptedException {
        KeyClient client = KeyClientManager.getKeyClientInstance();
        AtomicInteger gone = new AtomicInteger();
        KeyClient.ConnectCallback listener = new KeyClient.ConnectCallback() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onDisconnected() {
                gone.set(-1);
            }

            @Override
            public void onConnectFail(int reason) {
            }
        };
        client.registerConnectCallback(listener);
        client.disconnect();
        waitFor(gone);
        client.unregisterConnectCallback(listener);
    }

    /** Pairs the card stand-in and logs in with it, as the app's setup and splash screens do. */
    private void logInWithCard() throws Exception {
        AndroidKeyStoreStandIn.install();
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder("HostKey",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        generator.generateKey();
        KeyProxyManager.getInstance().setAccount("user@example.org");
        AtomicReference<String> saved = new AtomicReference<>();
        KeyProxyManager.getInstance().setHostKeyCryptoProvider(new HostKeyInfoProvider() {
            @Override
            public String getHostKeyInfo(Context context) {
                return saved.get();
            }

            @Override
            public void setHostKeyInfo(Context context, String info) {
                saved.set(info);
            }
        });
        ShadowR2KeyCardGatt.attach(context, ADDRESS, new R2KeyCard("IX R2 card"));

        AtomicReference<KeyProxy> found = new AtomicReference<>();
        AtomicInteger discovered = new AtomicInteger();
        KeyProxyManager.getInstance().startDiscovery(KeyProxy.KeyProxyType.R2_KEY, new KeyProxy.DiscoveryCallback() {
            @Override
            public void onDiscoverStart() {
            }

            @Override
            public void onDiscovered(KeyProxy keyProxy) {
                found.set(keyProxy);
                discovered.set(-1);
            }

            @Override
            public void onDiscoverFinished() {
            }
        });
        waitFor(discovered);
        KeyProxyManager.getInstance().stopDiscovery(KeyProxy.KeyProxyType.R2_KEY);

        SerializedKeyProxy bindInfo = new SerializedKeyProxy.Builder()
                .setName("user@example.org").setKeyString(SERVICE_KEY).build();
        AtomicInteger paired = new AtomicInteger();
        AtomicReference<KeyProxy.ProtectedAppData> data = new AtomicReference<>();
        KeyAttacher.performOOBE(context, (R2KeyProxy) found.get(), bindInfo, new KeyAttacher.KeyAttachListener() {
            @Override
            public void onAttaching() {
            }

            @Override
            public void onAttached() {
            }

            @Override
            public void onOOBEDone(KeyProxy.BindInfo info, KeyProxy.KeyDataBlob blob, KeyProxy.ProtectedAppData appData) {
                data.set(appData);
                paired.set(-1);
            }

            @Override
            public void onOOBEFail(int error) {
                paired.set(error);
            }
        });
        waitFor(paired);
        disconnectCard();

        AtomicInteger launched = new AtomicInteger();
        KeyAttacher.performLaunch(context, (R2KeyProxy) found.get(), data.get(), new KeyAttacher.LaunchCallback() {
            @Override
            public void onAttaching() {
            }

            @Override
            public void onAttached() {
            }

            @Override
            public void onLaunchDone() {
                launched.set(-1);
            }

            @Override
            public void onLaunchFail(int error) {
                launched.set(error);
            }
        });
        waitFor(launched);
        assertTrue("launch result " + launched.get(), KeyProxyManager.getInstance().isActiveKeyProxyLogin());
    }

    @Test
    public void pickedImageIsCroppedSquareAndKeptFromANonRr2Account() throws Exception {
        ApplicationContextHelper.getInstance().setContext(context);
        logInWithCard();
        File image = new File(context.getCacheDir(), "head.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CropResultActivity.croppedBitmap = null;

        Intent intent = new Intent(context, MainCropActivity.class).setData(Uri.fromFile(image));
        MainCropActivity activity = Robolectric.buildActivity(MainCropActivity.class, intent).setup().get();
        assertFalse(activity.isFinishing());
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("Image load successful", ShadowToast.getTextOfLatestToast());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.main_action_crop));
        for (int i = 0; i < 100 && CropResultActivity.croppedBitmap == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(CropResultActivity.croppedBitmap);
        assertEquals(100, CropResultActivity.croppedBitmap.getWidth());
        assertEquals(100, CropResultActivity.croppedBitmap.getHeight());
        assertEquals("Not RR2 account", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}

/*
 * Runs FileCryptoManager's file and chat-text encryption end to end, with key pairs made by
 * NativeCryptoLib. logIn binds a user: it sets the account key and an active key proxy on the
 * KeyProxyManager singleton and saves the user's own contact. Logging in as another user therefore
 * replaces whose key encrypts or decrypts next, and the tests depend on that order. Each
 * FileCryptoManager call answers through a callback, which the helpers turn into a string
 * ("text:…", a path, or "failed N") and wait for by pumping the main looper. The singleton's key
 * state is cleared after every test.
 */
package crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.ix.r2.ruby.keyclient.impl.DummyCryptoProviderAccess;
import com.ix.r2.ruby.keyclient.security.PrivateKeyHolder;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.sdk.key.KeyProxyManager;
import com.ix.sdk.key.SerializedKeyProxy2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import app.crypto2.callback.RewriteHeaderCallback;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;
import callback.DecryptCallback;
import callback.DecryptCallback2;
import callback.EncryptCallback2;
import callback.EncryptCallback3;
import keyproxy.KeyProxy;
import nativecrypto.NativeCryptoLib;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileCryptoManagerTest {
    /**
     * The Robolectric application, shared by every FileCryptoManager and SharedPrefManager call
     * here.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private File dir;
    private File vault;
    /**
     * Maps a public key in hex to its key pair, so that a later logIn(name, publicKey) can bind
     * the same private key again. JUnit makes a new test instance for each test, so this map never
     * carries over between tests.
     */
    private final java.util.Map<String, PrivateKeyHolder> keys = new java.util.HashMap<>();

    @Before
    public void setUp() throws Exception {
        // New temporary folders for each test: plain input files go in dir, and encrypted output
        // goes in vault.
        dir = Files.createTempDirectory("plain").toFile();
        vault = Files.createTempDirectory("vault").toFile();
    }

    @After
    public void clearKey() {
        // Files are deleted first because File.delete only removes a folder that is empty. Only
        // the files directly inside each folder are removed.
        for (File folder : new File[]{dir, vault}) {
            for (File file : folder.listFiles()) {
                file.delete();
            }
            folder.delete();
        }
        // Unbinds the key proxy and the account key from the singleton. Without this, the next
        // test would start with the last user of this test still logged in.
        KeyProxyManager.getInstance().setActiveKeyProxy(null);
        KeyProxyManager.getInstance().accountKey = null;
    }

    /** A user id as the cloud gives it: 64 characters, the width of its slot in a file header. */
    private static String uid(String name) throws Exception {
        // A SHA-256 digest of the name, so the same name always gives the same uid. The
        // uid("user-2") passed to encryptForBoth, rewriteFileHeader and decryptForReceiver is
        // therefore the same value.
        return DataUtil.bytesToHexString(java.security.MessageDigest.getInstance("SHA-256")
                .digest(name.getBytes(StandardCharsets.UTF_8)));
    }

    /** A new user's key login: the account key in the key manager, the user's own contact saved. */
    private String logIn(String name) throws Exception {
        // A fresh key pair on every first login, so user-1 and user-2 never share a key.
        PrivateKeyHolder pair = NativeCryptoLib.getECCKeyPair();
        keys.put(DataUtil.bytesToHexString(pair.getPublicBytes()), pair);
        return logIn(name, DataUtil.bytesToHexString(pair.getPublicBytes()));
    }

    /** The same user logged in again with the key made earlier. */
    private String logIn(String name, String publicKey) throws Exception {
        String uid = uid(name);
        // The public key must come from an earlier logIn in this test. Otherwise pair is null and
        // the next line throws.
        PrivateKeyHolder pair = keys.get(publicKey);
        KeyProxyManager.getInstance().accountKey = DummyCryptoProviderAccess.of(pair.getPrivateBytes(), publicKey);
        // The proxy is built as an R2_KEY whose account name is the user's uid. The Bluetooth
        // address is fixed, since no card is contacted here.
        KeyProxyManager.getInstance().setActiveKeyProxy(KeyProxyManager.getInstance().getKeyProxyFromHexString(
                new SerializedKeyProxy2.SerializedKeyProxyBuilder().setType(KeyProxy.KeyProxyType.R2_KEY)
                        .setAccountName(uid).setBleAddress("00:11:22:33:44:55").build().toHexString()));
        ContactShortcut self = new ContactShortcut();
        self.setUid(uid);
        self.setPublicKey(publicKey);
        SharedPrefManager.getInstance(context).saveSignUpContact(self);
        // Returned so the test can log the same user in again later with the same key.
        return publicKey;
    }

    private static <T> T await(AtomicReference<T> result) throws InterruptedException {
        // Up to 500 rounds of roughly 10 ms, each idling the main looper. If no callback arrives
        // in time, the result is null.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    private String encryptToVault(File plain) throws InterruptedException {
        AtomicReference<String> encrypted = new AtomicReference<>();
        // A single path is encrypted, into the vault folder. The output path ends with a
        // separator.
        FileCryptoManager.getInstance(context).encryptList(Collections.singletonList(plain.getPath()),
                vault.getPath() + File.separator, new EncryptCallback2() {
                    @Override
                    public void onEncryptedFile(String encryptedFilePath) {
                        // With one input file, the path from onEncryptedFile is the only result
                        // needed, so onAllFileEncrypted does nothing.
                        encrypted.set(encryptedFilePath);
                    }

                    @Override
                    public void onAllFileEncrypted(String encryptedPath) {
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMessage, String filePath) {
                        // A failure also fills the reference, so await returns at once. The
                        // calling test then fails when it uses "failed N" as a file path.
                        encrypted.set("failed " + errorCode);
                    }
                });
        return await(encrypted);
    }

    /** "text:" and the plain text, or "failed" and the code. */
    private String decryptFromVault(String path) throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        // Decryption may answer with a file path or with raw bytes. Both are turned into "text:"
        // plus the plain text, so the tests compare one form.
        FileCryptoManager.getInstance(context).decryptFile(path, new DecryptCallback() {
            @Override
            public void onDecrypted(String decryptedPath) {
                try {
                    result.set("text:" + new String(Files.readAllBytes(new File(decryptedPath).toPath()), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    // An unreadable output gives a value that fails the equality check and names
                    // the path.
                    result.set("unreadable " + decryptedPath);
                }
            }

            @Override
            public void onDecrypted(byte[] data) {
                result.set("text:" + new String(data, StandardCharsets.UTF_8));
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                result.set("failed " + errorCode);
            }
        });
        return await(result);
    }

    /** Encrypts a chat text for user-1 (the sender) and user-2; gives the cipher text or "failed N". */
    private String encryptForBoth(String plain, String senderKey, String receiverKey) throws Exception {
        AtomicReference<String> cipher = new AtomicReference<>();
        // The uid list and the key list are paired by index: user-1 goes with senderKey, user-2
        // with receiverKey.
        FileCryptoManager.getInstance(context).encryptTextWithKeys(plain,
                Arrays.asList(uid("user-1"), uid("user-2")),
                Arrays.asList(DataUtil.hexStringToBytes(senderKey), DataUtil.hexStringToBytes(receiverKey)),
                new EncryptCallback3() {
                    @Override
                    public void onTextEncrypted(String cipherText, String ephemeralPublicKey, String contentIv, String encryptedKey) {
                        // Only the cipher text is kept. decryptForReceiver passes just that text,
                        // the uid and the key to decryptText.
                        cipher.set(cipherText);
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMessage) {
                        cipher.set("failed " + errorCode);
                    }
                });
        return await(cipher);
    }

    /** Decrypts a chat text as user-2; gives the plain text or "failed N". */
    private String decryptForReceiver(String cipher, String receiverKey) throws Exception {
        AtomicReference<String> text = new AtomicReference<>();
        // Decrypts as user-2, with user-2's public key in hex.
        FileCryptoManager.getInstance(context).decryptText(cipher, uid("user-2"), receiverKey, new DecryptCallback2() {
            @Override
            public void onText(String plain) {
                text.set(plain);
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                text.set("failed " + errorCode);
            }
        });
        return await(text);
    }

    /** A file put in the vault is kept encrypted under the user's key and comes back whole. */
    @Test
    public void fileEncryptedForTheUserDecryptsAgain() throws Exception {
        logIn("user-1");
        File plain = new File(dir, "note.txt");
        Files.write(plain.toPath(), "meet at noon".getBytes(StandardCharsets.UTF_8));

        // Encrypted while user-1 is bound.
        String encrypted = encryptToVault(plain);

        assertNotNull(encrypted);
        // The vault file's bytes must differ from the plain text.
        assertNotEquals("meet at noon", new String(Files.readAllBytes(new File(encrypted).toPath()), StandardCharsets.UTF_8));
        assertEquals("text:meet at noon", decryptFromVault(encrypted));
    }

    /** Another account's key finds no key tuple of its own in the header: the file stays shut. */
    @Test
    public void fileEncryptedForAnotherKeyFailsToDecrypt() throws Exception {
        logIn("user-1");
        File plain = new File(dir, "note.txt");
        Files.write(plain.toPath(), "meet at noon".getBytes(StandardCharsets.UTF_8));
        String encrypted = encryptToVault(plain);

        // Binds a new key pair under another uid, replacing user-1's account key and proxy.
        logIn("user-2");

        // Only the first word is compared, so any error code passes.
        assertEquals("failed", decryptFromVault(encrypted).split(" ")[0]);
    }

    /**
     * Sharing a vault file: the header is written again with a tuple for a contact from the
     * contact list, and the contact's key, which could not open the file before, opens it.
     */
    @Test
    public void headerRewrittenForAContactLetsTheContactDecrypt() throws Exception {
        ApplicationContextHelper.getInstance().setContext(context);
        // user-2 is logged in only to make its key pair. user-1 logs in last, so the file is
        // encrypted under user-1's key alone.
        String contactKey = logIn("user-2");
        logIn("user-1");
        File plain = new File(dir, "note.txt");
        Files.write(plain.toPath(), "meet at noon".getBytes(StandardCharsets.UTF_8));
        String encrypted = encryptToVault(plain);
        ContactShortcut contact = new ContactShortcut();
        contact.setUid(uid("user-2"));
        contact.setPublicKey(contactKey);
        contact.setSipAccount("user-2");
        contact.setType(ContactShortcut.TYPE_IMPORT);
        // The rewrite receives only the contact's uid, so the contact's public key is expected to
        // come from this list.
        SwitchboardManager.getInstance(context).getContactList().add(contact);

        AtomicReference<String> rewritten = new AtomicReference<>();
        FileCryptoManager.getInstance(context).rewriteFileHeader(encrypted, Collections.singletonList(uid("user-2")),
                new RewriteHeaderCallback() {
                    @Override
                    public void onRewriteHeader(String path) {
                        rewritten.set(path);
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMessage) {
                        rewritten.set("failed " + errorCode);
                    }
                });
        // The callback must name the encrypted file itself, which means the header is rewritten in
        // place.
        assertEquals(encrypted, await(rewritten));

        // user-2 is bound again with the key made at the start, the key the rewritten header now
        // names.
        logIn("user-2", contactKey);
        assertEquals("text:meet at noon", decryptFromVault(encrypted));
    }

    /** A chat text goes out encrypted for the sender and the receiver; the receiver's key opens it. */
    @Test
    public void textEncryptedForAContactDecryptsWithTheContactsKey() throws Exception {
        // user-1 is logged in last, so the sender is the bound user while encrypting.
        String receiverKey = logIn("user-2");
        String senderKey = logIn("user-1");
        String cipher = encryptForBoth("hello there", senderKey, receiverKey);
        assertFalse(cipher.contains("hello there"));

        // Switches to the receiver before decrypting.
        logIn("user-2", receiverKey);
        assertEquals("hello there", decryptForReceiver(cipher, receiverKey));
    }

    /** A text that comes in before a key is bound is answered as failed, so its reader does not wait on. */
    @Test
    public void textDecryptedWithNoKeyBoundFails() throws Exception {
        String receiverKey = logIn("user-2");
        String senderKey = logIn("user-1");
        String cipher = encryptForBoth("hello there", senderKey, receiverKey);
        assertFalse(cipher.startsWith("failed"));
        // Only the key proxy is cleared; the account key stays set. The expected code is 10.
        KeyProxyManager.getInstance().setActiveKeyProxy(null);

        assertEquals("failed 10", decryptForReceiver(cipher, receiverKey));
    }
}

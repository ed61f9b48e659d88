/*
 * Writes the account records, except those of type 0, into an encrypted backup file that several
 * recipients can each open. saveAsFile encrypts each account as JSON with a fresh AES key and
 * appends it after a reserved header area. It then asks the EC crypto provider for one ECDH result
 * per recipient, with this object as the callback. Each onECDHSharedSecretReady call wraps the AES
 * key for the next recipient in order, and after the last one the header with the IV and all
 * tuples is written at offset 0 and the SyncCallback gets the file path.
 */
package app.backup;

import static app.backup.BackupNames.ERROR_FORMAT_HEADER;
import static app.backup.BackupNames.ERROR_IN_PROCESS;
import static app.backup.BackupNames.TYPE_ACCOUNT_SAVE;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import bramevio.trueme.database.model.AccountItem;

import com.google.gson.Gson;
import com.ix.r2.ruby.keyclient.interfaces.ECCryptoCallback;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.sdk.key.IxKeyManager;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import crypto.CryptoUtils;
import app.database.dao.AccountDao;
import app.database.dao.Rr2AccountDao;
import app.database.dao.R9AccountDao;
import app.files.EncryptedTuple;
import util.FileUtils;
import app.voice.VoiceEntry;

/**
 * Only the ECDH result callback does work; the public key, signature and verify callbacks are
 * empty.
 */
public class AccountSyncHelper implements ECCryptoCallback {

    /**
     * Used only to build the DAOs in saveAsFile; clearState sets it to null, so once a run ends
     * the instance holds no context.
     */
    private Context context;
    private SyncCallback callback;
    /**
     * Opened read-write by saveAsFile; records are appended from offset 10556, and the header goes
     * at offset 0 when the last recipient answers.
     */
    private RandomAccessFile file;
    private List tuples;
    private List recipients;
    /**
     * chainLength is the recipient count; chainIndex counts the answers handled so far, so it is
     * also the index of the recipient the next answer belongs to.
     */
    private int chainLength;
    private int chainIndex;
    private String path;
    /**
     * Set by saveAsFile; a callback builds a tuple only while it is true, and a saveAsFile call
     * while it is set is refused with ERROR_IN_PROCESS.
     */
    private boolean inProcess;
    /**
     * A new key and IV for each save: the key is wrapped into every tuple, and the IV is stored in
     * the header.
     */
    private byte[] aesKey;
    private byte[] iv;


    public AccountSyncHelper(Context context) {

        super();
        this.context = context;
    }

    /**
     * Releases the per-save references and closes the file if it is open, logging a close failure
     * instead of throwing it; it runs when a save ends with success or a reported error.
     */
    private void clearState() {

        this.context = null;
        this.callback = null;
        this.tuples = null;
        this.recipients = null;
        if (this.file != null) {
            try {
                this.file.close();
            } catch (IOException ex) {
                Log.w("#_AccountSyncHelper", Log.getStackTraceString(ex));
            }
        }
        this.file = null;
        this.path = null;
        this.aesKey = null;
        this.iv = null;
    }

    /**
     * Does the synchronous half of a save and returns before the file is complete; the outcome
     * arrives later through syncCallback. Checked exceptions from the file or the cipher go to the
     * caller.
     */
    public void saveAsFile(String filePath, List vopRecipients, SyncCallback syncCallback)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        if (!this.inProcess) {
            Log.i("#_AccountSyncHelper", "saveAsFile");
            this.inProcess = true;
            this.file = new RandomAccessFile(filePath, "rw");
            // leave room for the header, written once every recipient has answered
            this.file.seek(10556L);
            this.recipients = vopRecipients;
            this.callback = syncCallback;
            this.path = filePath;
            this.tuples = new ArrayList();
            this.chainIndex = 0;
            this.chainLength = vopRecipients.size();
            this.aesKey = CryptoUtils.generateAesKey();
            this.iv = CryptoUtils.generateIv();
            SecretKeySpec aesSecretKey = new SecretKeySpec(this.aesKey, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(this.iv);
            Cipher cipher = Cipher.getInstance("AES/CTR/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesSecretKey, ivSpec);
            // prepare used account data
            AccountDao accountDao = new AccountDao(this.context);
            Rr2AccountDao rr2AccountDao = new Rr2AccountDao(this.context);
            R9AccountDao totpAccountDao = new R9AccountDao(this.context);
            List accountItems = new ArrayList();
            List normalAccountList = accountDao.getAllAccounts();
            List rr2AccountList = rr2AccountDao.getAll();
            List totpAccountList = totpAccountDao.getAll();
            // Records appear in the file in this order: AccountDao items, then Rr2AccountDao
            // items, then R9AccountDao items.
            accountItems.addAll(normalAccountList);
            accountItems.addAll(rr2AccountList);
            accountItems.addAll(totpAccountList);
            // start to encrypt using json: 1. pack data to json;
            // 2. encrypt data; 3. write to file;
            Gson gson = new Gson();
            int count = 0;
            for (Object object : accountItems) {
                AccountItem item = (AccountItem)object;
                // items of type 0 are skipped
                if (item.getType() != 0) {
                    String data = gson.toJson(item);
                    Log.i("#_AccountSyncHelper", "length = " + data.length());
                    ++count;
                    byte[] encryptedData = cipher.doFinal(data.getBytes());
                    Log.i("#_AccountSyncHelper", "encryptedData: size = " + encryptedData.length + ", count = " + count);
                    // Each record is the ciphertext length as encoded by FileUtils.intToBytes,
                    // followed by the ciphertext, so a reader can step from one record to the
                    // next.
                    byte[] len = FileUtils.intToBytes(encryptedData.length);
                    this.file.write(len);
                    this.file.write(encryptedData);
                }
            }
            Log.i("#_AccountSyncHelper", "finished encrypt and write data");
            // for each recipient, ask for an ECDH shared secret
            // to encrypt the AES key into a tuple of the header
            Iterator it = vopRecipients.iterator();
            while (it.hasNext()) {
                VoiceEntry recipient = (VoiceEntry)it.next();
                Bundle input = new Bundle();
                input.putByteArray("DATA_PUBLIC_KEY", recipient.getData());
                IxKeyManager.getInstance().getActiveKeyProxy().getECCryptoProvider().processCryptoData(
                        "TAG_ECIES_ENCRYPT", input, this);
            }
        } else {
            Log.w("#_AccountSyncHelper", "try to saveAsFile in processing sync..");
            syncCallback.onError(TYPE_ACCOUNT_SAVE, ERROR_IN_PROCESS, "try to saveAsFile in processing sync..");
            this.clearState();
        }
    }

    @Override
    public void onPublicKeyReady(int i, byte[] bytes) {

    }

    @Override
    public void onECDHSharedSecretReady(int status, byte[] publicKey, byte[] secret) {

        if (status == 0 && this.inProcess) {
            Log.i("#_AccountSyncHelper", "onECDHSharedSecretReady: status code= " + status + ", ephemeralPublicKey size= " + publicKey.length
                    + ", = " + DataUtil.bytesToHexString(publicKey) + ", secret length= " + secret.length);
            String recipientPath = ((VoiceEntry)this.recipients.get(this.chainIndex)).getPath();
            byte[] recipientPublicKey = ((VoiceEntry)this.recipients.get(this.chainIndex)).getData();
            // Advanced before the comparisons below, so the answer for the last recipient leaves
            // chainIndex equal to chainLength.
            ++this.chainIndex;
            EncryptedTuple tuple = CryptoUtils.generateEcSecretTuple(recipientPath, recipientPublicKey, publicKey, this.aesKey, secret);
            this.tuples.add(tuple);
            if (this.chainIndex == this.chainLength) {
                try {
                    byte[] formatBytes = CryptoUtils.formatFileHeader(this.iv, this.tuples);
                    // The file pointer sits after the last record, so it must move back to the
                    // reserved space at the start.
                    this.file.seek(0L);
                    this.file.write(formatBytes);
                    this.file.close();
                    this.callback.onSuccess(TYPE_ACCOUNT_SAVE, this.path);
                } catch (IOException ex) {
                    this.callback.onError(TYPE_ACCOUNT_SAVE, ERROR_FORMAT_HEADER, ex.getMessage());
                    Log.w("#_AccountSyncHelper", Log.getStackTraceString(ex));
                }
                this.clearState();
            } else if (this.chainIndex < this.chainLength) {
                // just return for future tuple adding
                Log.i("#_AccountSyncHelper", "return for current= " + this.chainIndex + ", total= " + this.chainLength);
            } else {
                // error happen, cause the chain index exceed chain length
                String ex = "mTupleChainLength = " + this.chainLength + ", mCurrentChainIndex =" + this.chainIndex;
                this.callback.onError(TYPE_ACCOUNT_SAVE, ERROR_FORMAT_HEADER, ex);
                Log.w("#_AccountSyncHelper", ex);
                this.clearState();
            }
        } else {
            // A non-zero status, or an answer that arrives while no save is running, ends the save
            // with ERROR_FORMAT_HEADER.
            String ex = "status code = " + status + ", inProcess = " + this.inProcess;
            Log.w("#_AccountSyncHelper", ex);
            this.callback.onError(TYPE_ACCOUNT_SAVE, ERROR_FORMAT_HEADER, ex);
            this.clearState();
        }
    }

    @Override
    public void onECDSASignatureReady(int i, byte[] bytes) {

    }

    @Override
    public void onECDSAVerify(int i, boolean b) {

    }
}

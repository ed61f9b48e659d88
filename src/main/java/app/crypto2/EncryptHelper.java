/*
 * Encrypts a list of files one after another and gives each file a header of tuples, one per
 * recipient public key. encryptFiles or encryptFirstFile loads the recipient uids and keys, then
 * calls createEncryptedFile. That method writes the AES-CTR ciphertext behind a reserved
 * 10556-byte header and asks the active key proxy for one ECIES operation per key, with this
 * object as the callback. Each onECDHSharedSecretReady reply adds a tuple built from the AES key
 * and the shared secret. After the last reply the header is written, the caller is told, and the
 * next file starts from inside the callback. All progress lives in instance fields, so one run
 * must finish before another begins on the same instance.
 */
package app.crypto2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.Log;

import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.DomainKeyItem;

import com.ix.r2.ruby.keyclient.interfaces.ECCryptoCallback;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.sdk.key.KeyProxyManager;

import app.files.EncryptedTuple;
import util.FileUtils;
import app.util.DebugLog;
import crypto.CryptoFile;
import crypto.CryptoUtils;
import keyproxy.KeyProxy;
import callback.EncryptCallback2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptHelper implements ECCryptoCallback
{
    /**
     * Position in files of the file in progress; advanced only after that file's header step.
     */
    private int fileIndex;
    private List<String> files;
    private Context context;
    private EncryptCallback2 callback;
    /**
     * Count of ECDH replies received for the current file; the n-th reply is paired with the
     * entries at index n of uids and publicKeys.
     */
    private int chainIndex;
    /**
     * Number of replies expected for the current file, one per public key requested.
     */
    private int chainLength;
    /**
     * Tuples gathered for the current file, written to its header once chainLength of them exist.
     */
    private List<EncryptedTuple> tuples;
    private byte[] signUpPublicKey;
    /**
     * Parallel to uids, in the same order: the domain key if present, then the sign-up key. Kept
     * across all files of one run.
     */
    private List<byte[]> publicKeys;
    private List<String> uids;
    /**
     * Absolute path of the current target, passed to onFailed.
     */
    private String encryptedPath;

    private File encryptedFile;
    private File thumbnailFile;
    private byte[] secretKey;  //secret key
    private byte[] aesKey;
    private byte[] iv;
    /**
     * Joined to file names by plain string concatenation, so it must end with a path separator.
     */
    private String targetDir;

    public EncryptHelper(Context context)
    {
        this.context = context;
    }

    /**
     * Starts one file: a fresh AES key and IV, the ciphertext written by encryptFile, then one
     * ECIES request per public key. Results arrive in onECDHSharedSecretReady. If encryptFile
     * returns null, this returns without notifying the callback. If no key proxy is active, no
     * request is sent and no reply follows.
     */
    private void createEncryptedFile(String line, List<byte[]>publicKeys)
    {
        Log.i("#_EncryptHelper", "createEncryptedFile: sourceFile= "+line+", target keys size= "+publicKeys.size());
        File sourceFile = new File(line);
        secretKey = new byte[32];
        aesKey = CryptoUtils.generateAesKey();
        iv = CryptoUtils.generateIv();

        encryptedFile = encryptFile(sourceFile, targetDir, iv);
        if(encryptedFile == null)
        {
            DebugLog.logError("#_EncryptHelper", "failed to encrypt file");
            return;
        }

        // chainLength and tuples are set before any request goes out, so even a reply delivered
        // during processCryptoData sees the right total.
        chainLength = publicKeys.size();
        tuples = new ArrayList<>();

        for (byte[] publicKey:publicKeys)
        {
            Bundle bundle = new Bundle();
            bundle.putByteArray("DATA_PUBLIC_KEY", publicKey);
            KeyProxy keyProxy = KeyProxyManager.getInstance().getActiveKeyProxy();
            if(keyProxy != null)
            {
                keyProxy.getECCryptoProvider().processCryptoData("TAG_ECIES_ENCRYPT", bundle, this);
            }
        }
    }

    /**
     * Images are re-encoded and saved under a timestamp name; other files keep their name and
     * their bytes are read as they are. Either way the output is 10556 reserved bytes followed by
     * the AES-CTR ciphertext of the content read.
     */
    private File encryptFile(File originFile, String targetDir, byte[] iv)
    {
        Log.i("#_EncryptHelper", "encryptFile: origin= "+originFile.getAbsolutePath()+", target= "+targetDir);

        String extension = FileUtils.getFileExtension(originFile);
        String mimetype = FileUtils.getFileMimeType(originFile);
        // Any MIME type containing "image" takes the image path.
        boolean isImage = mimetype.contains("image");

        File target = null;
        InputStream fis = null;
        if (isImage)
        {
            //file name format yyyyMMddHHmmssSSS
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            String fileTimeStamp = df.format(new Date());
            fileTimeStamp += ".";
            // A file with no extension gets png in its name. The name is the 17-digit timestamp, a
            // dot and the extension.
            if (extension.equals(""))
            {
                extension = "png";
            }
            fileTimeStamp += extension;

            // Stays UNDEFINED if EXIF can't be read, which leads to no rotation below.
            int orientation = ExifInterface.ORIENTATION_UNDEFINED;
            try
            {
                ExifInterface exif = new ExifInterface(originFile.getAbsolutePath());
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
            catch (Exception e)
            {
                DebugLog.logError("#_EncryptHelper", "encryptFile for exif image exception: "+e.toString());
            }
            // Only the three plain rotations are honoured; every other orientation value, mirrored
            // ones included, leaves rotate at 0.
            int rotate = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
            {
                rotate = 90;
            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
            {
                rotate = 270;
            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
            {
                rotate = 180;
            }
            //target file named by the timestamp
            target = new File(targetDir+fileTimeStamp);

            try
            {
                // The stream holds re-encoded JPEG bytes, not the original file, so the encrypted
                // content is the rotated, recompressed image whatever extension the name carries.
                fis = loadRotatedJpeg(originFile, rotate);
            }
            catch(Exception e)
            {
                DebugLog.logError("#_EncryptHelper", "encryptFile for image exception: "+e.toString());
                fis = null;
            }
            if (fis == null)
            {
                DebugLog.logError("#_EncryptHelper", "fileInputStream null ");
                return null;
            }
        }
        else
        {
            //target file keeps the original name
            target = new File(targetDir + originFile.getName());
            try
            {
                fis = new FileInputStream(originFile);
            }
            catch(Exception e)
            {
                DebugLog.logError("#_EncryptHelper", "encryptFile for non-image exception: "+e.toString());
            }
        }
        // Recorded before encryption so that failure callbacks can name the target.
        encryptedPath = target.getAbsolutePath();

        byte[] buffer = new byte[8192]; //1024*8
        try
        {
            FileOutputStream fos = new FileOutputStream(target);

            //reserve space for the file header
            byte[] testCrypto = new byte[10556];
            // Placeholder bytes keep room for the header that onECDHSharedSecretReady writes once
            // every tuple exists. DecryptHelper skips the same 10556 bytes.
            fos.write(testCrypto, 0, 10556);

            Cipher cipherEncrypt = Cipher.getInstance("AES/CTR/NoPadding");
            SecretKeySpec pkSpec = new SecretKeySpec(aesKey, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            // The counter starts right after the placeholder, so ciphertext offset 0 sits at file
            // offset 10556.
            cipherEncrypt.init(Cipher.ENCRYPT_MODE, pkSpec, ivSpec );
            int numRead;
            // Read the file and encrypt its content chunk by chunk.
            Log.i("#_EncryptHelper", "encryptFile: before loop");
            while ((numRead = fis.read(buffer)) > 0)
            {
                // CTR output matches input length chunk by chunk. update yields null when it has
                // nothing, so only non-null output is written.
                byte[] output = cipherEncrypt.update(buffer, 0, numRead);
                //update all available data from the input buffer
                // and return the processed data

                if (output != null)
                {
                    fos.write(output, 0, output.length);
                }
            }
            byte[] output = cipherEncrypt.doFinal();

            Log.i("#_EncryptHelper", "encryptFile: after loop");

            fos.write(output, 0, output.length);

            fos.flush();
            fos.close();
            fis.close();

            Log.i("#_EncryptHelper", "encryptFile: stream closed");
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException | IOException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e)
        {
            Log.w("#_EncryptHelper", Log.getStackTraceString(e));
        }
        return target;
    }

    /**
     * Decodes a scaled bitmap, passing 2730 as both size limits to FileUtils. It then rotates the
     * bitmap by rotate degrees with filtering and compresses it to JPEG at quality 70 in memory.
     * Returns null when decoding gives no bitmap.
     */
    private InputStream loadRotatedJpeg(File file, float rotate)
    {
        Bitmap bitmap = FileUtils.decodeScaledBitmapFile(file.getAbsolutePath(), 2730, 2730);
        if (bitmap == null)
        {
            return null;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        Matrix matrix = new Matrix();
        matrix.postRotate(rotate);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);

        return new ByteArrayInputStream(bos.toByteArray());
    }


    public static EncryptHelper create(Context context)
    {
        return new EncryptHelper(context);
    }

    /**
     * Clears per-run state, so fileIndex starts again at 0. files, callback, targetDir and context
     * stay until the next run overwrites them.
     */
    private void reset()
    {
        fileIndex = 0;
        chainIndex = 0;
        chainLength = 0;
        signUpPublicKey = null;

        encryptedFile = null;
        thumbnailFile = null;
        secretKey = null;
        aesKey = null;
        iv = null;
        tuples = null;
        publicKeys = null;
        uids = null;
    }

    /**
     * Starts a run over all files, beginning at fileIndex, which is 0 on a new instance and after
     * reset(). Example: with a domain key stored, uids and publicKeys each hold two entries, so
     * every file waits for two replies. Without a domain key, one reply completes a file.
     */
    public synchronized void encryptFiles(List<String> files, String targetDir, EncryptCallback2 cb)
    {
        this.callback = cb;
        this.files = files;
        this.targetDir = targetDir;

        //domain key first, then the sign-up key
        tuples = new ArrayList<>();
        publicKeys = new ArrayList<>();
        uids = new ArrayList<>();

        DomainKeyItem domainKeyItem = SharedPrefManager.getInstance(context).getDomainKey();
        if (domainKeyItem != null)
        {
            uids.add(domainKeyItem.getUID());
            publicKeys.add(DataUtil.hexStringToBytes(domainKeyItem.getPublicKey()));
        }
        else
        {
            DebugLog.logWarn("#_EncryptHelper", "Domain key not available");
        }

        //create for sign up key
        signUpPublicKey = DataUtil.hexStringToBytes(SharedPrefManager.getInstance(context).loadSignUpContact().getPublicKey());
        // The sign-up contact's uid is appended at the same index as its key, keeping uids and
        // publicKeys aligned.
        uids.add(SharedPrefManager.getInstance(context).loadSignUpContact().getUid());
        publicKeys.add(signUpPublicKey);

        //for first file
        createEncryptedFile(files.get(fileIndex), publicKeys);
    }

    /**
     * Same setup as encryptFiles but always begins at index 0. Because files is stored, the
     * callback still moves on to later entries once the first is done.
     */
    public synchronized void encryptFirstFile(List<String> files, String targetDir, EncryptCallback2 cb)
    {
        this.callback = cb;
        this.files = files;
        this.targetDir = targetDir;

        //domain key first, then the sign-up key
        tuples = new ArrayList<>();
        publicKeys = new ArrayList<>();
        uids = new ArrayList<>();

        DomainKeyItem domainKeyItem = SharedPrefManager.getInstance(context).getDomainKey();
        if (domainKeyItem != null)
        {
            uids.add(domainKeyItem.getUID());
            publicKeys.add(DataUtil.hexStringToBytes(domainKeyItem.getPublicKey()));
        }
        else
        {
            DebugLog.logWarn("#_EncryptHelper", "Domain key not available");
        }

        //create for sign up key
        signUpPublicKey = DataUtil.hexStringToBytes(SharedPrefManager.getInstance(context).loadSignUpContact().getPublicKey());
        uids.add(SharedPrefManager.getInstance(context).loadSignUpContact().getUid());
        publicKeys.add(signUpPublicKey);

        //for first file
        createEncryptedFile(files.get(0), publicKeys);
    }

    /**
     * Part of the callback interface. This class acts only on ECDH replies, so this and the two
     * ECDSA callbacks do nothing.
     */
    @Override
    public void onPublicKeyReady(int statusCode, byte[] publicKey)
    {

    }

    /**
     * Called once per ECIES request. Replies are paired by arrival count, not by key: the first
     * takes index 0 of uids and publicKeys, the second index 1. With two keys, the first reply
     * makes chainIndex 1, which is below 2, and returns. The second makes it 2, equal to
     * chainLength, and finishes the file.
     */
    @Override
    public void onECDHSharedSecretReady(int statusCode, byte[] ephemeralPublicKey, byte[] sharedSecret)
    {
        if(statusCode == 0)
        {
            Log.i("#_EncryptHelper", "onECDHSharedSecretReady: status code= "+statusCode
                    +", ephemeralPublicKey size= "+ephemeralPublicKey.length
                    +", = "+DataUtil.bytesToHexString(ephemeralPublicKey)
                    +", secret length= "+sharedSecret.length);

            String uid = uids.get(chainIndex);
            byte[] publicKey = publicKeys.get(chainIndex);
            chainIndex++;
            EncryptedTuple tuple = CryptoUtils.generateEcSecretTuple(uid, publicKey, ephemeralPublicKey, aesKey, sharedSecret);
            tuples.add(tuple);

            // The header is written only when every tuple is present, into the placeholder area
            // that encryptFile reserved.
            if(chainIndex == chainLength )
            {
                //write ecc tuple in file header
                CryptoFile cryptoFile = null;
                try
                {
                    cryptoFile = new CryptoFile(encryptedFile, "rws");
                    cryptoFile.writeFileHeader(secretKey, iv, tuples);
                    cryptoFile.close();

                    if(thumbnailFile != null)
                    {
                        Log.i("#_EncryptHelper", "thumbnail existed");
                        CryptoFile cryptoFileThumb = new CryptoFile(thumbnailFile, "rws");
                        cryptoFileThumb.writeFileHeader(secretKey, iv, tuples);
                        cryptoFileThumb.close();
                    }
                }
                catch (IOException e)
                {
                    Log.w("#_EncryptHelper", Log.getStackTraceString(e));
                }

                // Reached after the header step whether or not it threw, since the IOException is
                // only logged.
                callback.onEncryptedFile(encryptedFile.getPath());

                //File encrypted. Go to encrypt next file if existed
                chainIndex= 0;
                encryptedFile = null;
                thumbnailFile = null;
                chainLength = 0;
                secretKey = null;
                iv = null;
                aesKey = null;
                tuples = null;
                // Per-file state is cleared before the next file starts, because
                // createEncryptedFile refills these same fields.
                fileIndex++;
                if(files != null && fileIndex < files.size())
                {
                    // The next file is started from within this callback, so a run advances only
                    // as replies arrive.
                    createEncryptedFile(files.get(fileIndex), publicKeys);
                }
                else
                {
                    Log.i("#_EncryptHelper", "all files have been encrypted");
                    // After the last file the caller gets targetDir, then all run state is
                    // cleared.
                    callback.onAllFileEncrypted(targetDir);
                    reset();
                }

            }
            else if(chainIndex < chainLength)
            {
                Log.i("#_EncryptHelper", "return for current= "+chainIndex+", total= "+chainLength);
                return;
            }
            else
            {
                // Reached only if more replies arrive than were requested for this file; the run
                // is abandoned.
                String log = "mTupleChainLength = "+chainLength+", mCurrentChainIndex ="+ chainIndex;
                Log.w("#_EncryptHelper", log);
                callback.onFailed(2,
                        log,
                        encryptedPath);

                reset();
            }
        }
        else
        {
            // Any non-zero status abandons the whole run: reset() clears state and no later file
            // is started.
            Log.w("#_EncryptHelper", "status code = "+statusCode);
            callback.onFailed(1,
                    "status code = "+statusCode,
                    encryptedPath);

            reset();
        }
    }

    @Override
    public void onECDSASignatureReady(int statusCode, byte[] signatureBytes)
    {

    }

    @Override
    public void onECDSAVerify(int statusCode, boolean result)
    {

    }
}

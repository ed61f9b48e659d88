/*
 * Reads files laid out the way EncryptHelper writes them: a 10556-byte header followed by AES-CTR
 * ciphertext. Both methods skip the header and run the rest of the file through AES in CTR mode
 * with the given key and IV. decryptToFile streams the plaintext into a new temp file in the app
 * cache directory and hands its path to the callback. decryptToMemory collects the plaintext in a
 * byte array and hands that over instead. Results come back only through the callback; each caught
 * error is logged and sent to onFailed with code 6.
 */
package app.crypto2;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import callback.DecryptCallback;

public class DecryptHelper
{
    public static DecryptHelper create()
    {
        return new DecryptHelper();
    }

    /**
     * Synchronized, so calls on one instance run one at a time. createTempFile builds a fresh name
     * from the temp_decrypt_file prefix and the temp_extension suffix. The caller reads the
     * plaintext from the path given to onDecrypted.
     */
    public synchronized void decryptToFile(Context context, String origin, byte[] encryptedKey, byte[] iv, DecryptCallback callback)
    {
        Log.i("#_DecryptHelper", "doDecrypt: source = " + origin);
        byte[] buffer = new byte[8192]; //1024*8
        try
        {
            FileInputStream fis = new FileInputStream(origin);
            File targetFile = File.createTempFile("temp_decrypt_file", "temp_extension", context.getCacheDir());
            FileOutputStream fos = new FileOutputStream(targetFile);

            //skip the file header
            fis.skip(10556);

            // The cipher starts at the first byte after the header. This matches the encrypting
            // side, whose counter also starts at the first ciphertext byte it writes after its
            // placeholder.
            Cipher cipherDecrypt = Cipher.getInstance("AES/CTR/NoPadding");
            SecretKeySpec pkSpec = new SecretKeySpec(encryptedKey, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            cipherDecrypt.init(Cipher.DECRYPT_MODE, pkSpec, ivSpec );
            int numRead;
            // Read the file and decrypt its content chunk by chunk.
            while ((numRead = fis.read(buffer)) > 0)
            {
                // CTR is a stream mode, so each chunk decrypts to the same number of bytes. A
                // 20000-byte body might arrive as chunks of 8192, 8192 and 3616, and the same
                // amounts are written out. update returns null when it yields nothing, hence the
                // check.
                byte[] output = cipherDecrypt.update(buffer, 0, numRead);
                //update all available data from the input buffer
                // and return the processed data

                if (output != null)
                {
                    fos.write(output, 0, output.length);
                }
            }
            // doFinal finishes the cipher; any bytes it returns are the tail of the plaintext and
            // are written like the rest.
            byte[] output = cipherDecrypt.doFinal();
            fos.write(output, 0, output.length);

            // Streams are flushed and closed before the callback, so the path handed out names a
            // complete file.
            fos.flush();
            fos.close();
            fis.close();
            callback.onDecrypted(targetFile.getAbsolutePath());
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException | IOException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e)
        {
            Log.w("#_DecryptHelper", Log.getStackTraceString(e));
            // Any listed exception ends here, such as a missing source file, or a key or IV of the
            // wrong length for AES.
            callback.onFailed(6, e.getMessage());
        }
    }

    /**
     * Follows the same steps as decryptToFile, but the whole plaintext is held in memory. For that
     * reason OutOfMemoryError is also caught and reported through onFailed.
     */
    public synchronized void decryptToMemory(Context context, String origin, byte[] encryptedKey, byte[] iv, DecryptCallback callback)
    {
        Log.i("#_DecryptHelper", "doDecrypt: source = " + origin);
        File originFile = new File(origin);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        byte[] buffer = new byte[8192]; //1024*8
        try
        {
            FileInputStream fis = new FileInputStream(origin);

            //skip the file header
            fis.skip(10556);

            Cipher cipherDecrypt = Cipher.getInstance("AES/CTR/NoPadding");
            SecretKeySpec pkSpec = new SecretKeySpec(encryptedKey, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            cipherDecrypt.init(Cipher.DECRYPT_MODE, pkSpec, ivSpec );
            int numRead;
            // Read the file and decrypt its content chunk by chunk.
            while ((numRead = fis.read(buffer)) > 0)
            {
                byte[] output = cipherDecrypt.update(buffer, 0, numRead);
                //update all available data from the input buffer
                // and return the processed data

                if (output != null)
                {
                    bos.write(output);
                }
            }
            byte[] output = cipherDecrypt.doFinal();
            bos.write(output);

            fis.close();
            bos.flush();

            // The array is copied out of bos before close; closing a ByteArrayOutputStream has no
            // effect on its contents.
            callback.onDecrypted(bos.toByteArray());

            bos.close();
        }
        catch (OutOfMemoryError | NoSuchAlgorithmException | NoSuchPaddingException | IOException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e)
        {
            Log.w("#_DecryptHelper", Log.getStackTraceString(e));
            callback.onFailed(6, e.getMessage());
        }
    }


}

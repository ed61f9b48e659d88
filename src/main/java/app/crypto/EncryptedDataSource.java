/*
 * Serves an encrypted file to ExoPlayer as plaintext by decrypting AES-CTR on the fly, skipping a
 * fixed-size header that precedes the ciphertext. open records the start offset and how many bytes
 * may be served. Each read turns the request into a block-aligned span, decrypts it with the
 * counter advanced to that span's first block, and copies out only the requested bytes. position
 * and remaining carry state from one read to the next, so open must come before any read, and
 * close releases the file.
 */
package app.crypto;

import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedDataSource implements DataSource {

    // required metadata size in byte
    private static final int ENCRYPTION_METADATA_SIZE = 10556;

    /**
     * Uri of the currently open spec, returned by getUri and cleared by close.
     */
    private Uri uri;
    private RandomAccessFile file;
    /**
     * Bytes still allowed to be served; once it reaches zero, read reports end of input.
     */
    private long remaining;
    /**
     * Plaintext offset of the next byte to serve, counted from the end of the header; it selects
     * both the blocks to read and the counter value.
     */
    private long position;
    private byte[] key, iv;

    /**
     * Set by a successful open and cleared by close.
     */
    private boolean opened;

    public EncryptedDataSource(byte[] key, byte[] iv) {
        this.key = key;
        this.iv = iv;
    }

    /**
     * Returns the counter block for a plaintext offset: the IV read as an unsigned big-endian
     * number plus position / 16. For position 40 the IV is advanced by 2, matching the keystream
     * block that starts at byte 32.
     */
    private IvParameterSpec counterAt(IvParameterSpec iv, long position) {
        long segmentIndex = position / 16;
        BigInteger ivBigInt = new BigInteger(1, iv.getIV());
        BigInteger newIvBigInt = ivBigInt.add(BigInteger.valueOf(segmentIndex));

        byte[] newIvBytes = newIvBigInt.toByteArray();
        IvParameterSpec ivParameterSpec;
        // toByteArray can add a sign byte or carry past 16 bytes, so only the low 16 bytes are
        // kept, which wraps modulo 2^128; a shorter result is left-padded with zeros in the else
        // branch.
        if (newIvBytes.length >= 16) {
            ivParameterSpec = new IvParameterSpec(newIvBytes, newIvBytes.length - 16, 16);
        } else {
            byte[] fixedBytes = new byte[16];
            System.arraycopy(newIvBytes, 0, fixedBytes, 16 - newIvBytes.length, newIvBytes.length);
            ivParameterSpec = new IvParameterSpec(fixedBytes);
        }
        return ivParameterSpec;
    }

    /**
     * Decrypts data that begins at ciphertext byte offset, using a fresh AES/CTR cipher whose
     * counter is moved to that offset's block. offset must be a multiple of 16 for the keystream
     * to line up. Setup failures are rethrown as IllegalStateException.
     */
    private byte[] decryptCtr(byte[] data, int offset) {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        ivParameterSpec = counterAt(ivParameterSpec, offset);
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            return cipher.update(data);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException
                 | NoSuchPaddingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads whole 16-byte blocks covering the request, decrypts them from the first block's
     * counter and copies out only the wanted bytes. For position 20 and readLength 30 this gives
     * block 1, endBlock 3, readFrom 16, byteOffset 4 and readLen 48, so bytes 16..63 after the
     * header are decrypted and plaintext bytes 20..49 land in buffer.
     */
    private int readDecrypted(byte[] buffer, int offset, int readLength) throws IOException {
        int block = (int) (position / 16);
        int endBlock = (int) ((readLength + position) / 16);

        long readFrom = block * 16;
        long byteOffset = position % 16;
        // When a request ends exactly on a block boundary, one extra block is read; position 0
        // with readLength 16 reads 32 bytes.
        int readLen = (int) (endBlock * 16 + 16 - 1 - readFrom + 1);

        byte[] buf = new byte[readLen];
        // Ciphertext offsets are relative to the end of the header, so the seek adds its size.
        file.seek(ENCRYPTION_METADATA_SIZE + readFrom);
        file.read(buf);

        byte[] decryptedBuf = decryptCtr(buf, (int)readFrom);
        System.arraycopy(decryptedBuf, (int)byteOffset, buffer, offset, readLength);

        // Reports the full requested length, which read has already capped at remaining.
        return readLength;
    }

    @Override
    public void close() throws FileDataSource.FileDataSourceException {
        uri = null;
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException e) {
            throw new FileDataSource.FileDataSourceException(e);
        } finally {
            file = null;
            if (opened) {
                opened = false;
            }
        }
    }

    /** The served ExoPlayer asks every source for transfer listeners; this one reports none. */
    @Override
    public void addTransferListener(TransferListener transferListener) {
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    /**
     * Opens the file named by the Uri path, records the requested start and returns how many bytes
     * read may serve. That count is the spec's length, or the file length minus the start when the
     * length is unset.
     */
    @Override
    public long open(DataSpec dataSpec) throws FileDataSource.FileDataSourceException {
        try {
            Log.i("#_RubyDataSource", "open position: " + dataSpec.position);
            uri = dataSpec.uri;
            file = new RandomAccessFile(dataSpec.uri.getPath(), "r");
            // This seek only positions the file; readDecrypted seeks again from position on every
            // call.
            file.seek(dataSpec.position + ENCRYPTION_METADATA_SIZE);
            position = dataSpec.position;
            remaining = dataSpec.length == C.LENGTH_UNSET ? file.length() - dataSpec.position : dataSpec.length;
            // A start beyond the end gives a negative count, which is reported as an EOFException
            // wrapped in FileDataSourceException.
            if (remaining < 0) {
                throw new EOFException();
            }
        } catch (IOException e) {
            throw new FileDataSource.FileDataSourceException(e);
        }

        opened = true;

        return remaining;
    }

    /**
     * Serves at most remaining bytes, then advances position so the next call decrypts from the
     * right block and counter. A zero-length request returns 0 even at the end; otherwise, once
     * remaining is zero, every request gets end of input.
     */
    @Override
    public int read(byte[] buffer, int offset, int readLength) throws FileDataSource.FileDataSourceException {
        if (readLength == 0) {
            return 0;
        } else if (remaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }

        int bytesRead = 0;
        try {
            bytesRead = readDecrypted(buffer, offset, (int) Math.min(remaining, readLength));
        } catch (IOException e) {
            throw new FileDataSource.FileDataSourceException(e);
        }

        if (bytesRead > 0) {
            remaining -= bytesRead;
        }
        position += bytesRead;

        return bytesRead;
    }
}

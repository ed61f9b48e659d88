/*
 * Static helpers for the encrypted-file format: building the fixed 10556-byte header, generating
 * AES keys and IVs, wrapping a content key into an EncryptedTuple for one receiver, hashing, and
 * measuring audio in such files. formatFileHeaderWithHash lays out the magic, a zero length field,
 * a 32-byte hash, the raw vector and the tuples; FileHeader parses the same bytes back after the
 * magic. getAudioDuration uses CryptoFile to tell encrypted files apart before reading past the
 * header.
 */
package crypto;

import android.util.Base64;
import android.util.Log;

import com.ix.r2.ruby.keyclient.util.DataUtil;

import util.AppLogger;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.files.EncryptedTuple;
import util.FileUtils;

import org.spongycastle.jce.interfaces.ECPublicKey;

public abstract class CryptoUtils {

	/**
	 * True when no byte is non-zero; an empty array also counts as all zero.
	 */
	public static boolean isAllZero(byte[] array) {
		int count = 0;
		for (byte b : array) {
			if (b != 0)
				count++;
		}
        return count == 0;

    }

	/**
	 * Big-endian: bytes[0] is the most significant. For {0, 0, 1, 2} the result is 1 << 8 | 2 =
	 * 258. The array needs at least 4 bytes, and any bytes after the fourth are ignored.
	 */
	public static int bytesToInt(byte[] bytes) {
		return (bytes[3] & 0xff) | ((bytes[2] & 0xff) << 8) | ((bytes[1] & 0xff) << 16) | ((bytes[0] & 0xff) << 24);
	}

	// Header with an empty (all zero) header hash
	public static byte[] formatFileHeader(byte[] vector, List secretTupleList) {
		byte[] hash = new byte[32];
		return formatFileHeaderWithHash(hash, vector, secretTupleList);
	}


	public static byte[] formatFileHeaderWithHash(byte[] headerHash, byte[] vector, List secretTupleList) {
		AppLogger.logInfo("#_CryptoUtils", "formatFileHeader: secretTupleList size= " + secretTupleList.size());

		// Fixed size in the reader's layout: 4 magic + 4 length + 32 hash + 16 vector + 50 tuples
		// of 210 bytes = 10556. CryptoFile reads back this size and getAudioDuration skips it.
		// Unused bytes stay zero, which is what ends FileHeader's tuple loop. Content that runs
		// past the end throws IndexOutOfBoundsException from arraycopy.
		byte[] header = new byte[10556];

		/* [["IXF"] + [VER]] + [header length] + [Header Hash] + [raw vector] + [ID] + [self public key] + [temp public key] + [vector] + [encrypted key] ... */
		//[["IXF"] + [VER]]
		byte[] magicHeader = new byte[4];
		System.arraycopy("IXF".getBytes(), 0, magicHeader, 0, 3);
		magicHeader[3] = 0x01; // version = 1;
		System.arraycopy(magicHeader, 0, header, 0, 4);

		//[header length], written as zero
		byte[] headerByte = new byte[4];
		System.arraycopy(headerByte, 0, header, 4, 4);

		//[Header Hash]
		byte[] headerHashByte = new byte[32];
		// A null hash leaves the 32 bytes zero. A shorter one is zero-padded on the right, and a
		// longer one is cut to its first 32 bytes. For example, a 16-byte MD5 digest fills offsets
		// 8..23 and leaves 24..39 zero.
		if(headerHash != null){
			if(headerHash.length >= 32){
				System.arraycopy(headerHash, 0, headerHashByte, 0, 32);
			} else {
				System.arraycopy(headerHash, 0, headerHashByte, 0, headerHash.length);
			}
			AppLogger.logDebugIfEnabled("#_CryptoUtils", "formatRubyHeader: mHeaderHash = " + Base64.encodeToString(headerHashByte, Base64.DEFAULT)+ " / " + headerHash.length);
		}
		System.arraycopy(headerHashByte, 0, header, 8, 32);

		//[raw vector]
		System.arraycopy(vector, 0, header, 40, vector.length);
		// vector.length isn't checked; FileHeader reads exactly 16 bytes at this spot, so the
		// tuples only line up after a 16-byte vector.
		int position = 40 + vector.length;

		//[ID] + [self public key] + [temp public key] + [vector] + [encrypted key] ...
		for ( Iterator It = secretTupleList.iterator(); It.hasNext(); ) {
			// Fields are packed back to back at their own lengths with no length prefix.
			// FileHeader can only parse them when id is 64 bytes, selfPublicKey 65, tempPublicKey
			// 33, vector 16 and encryptedKey 32. The id is encoded with the platform charset.
			EncryptedTuple tuple = (EncryptedTuple) It.next();
			byte[] id_bytes = tuple.id.getBytes();
			System.arraycopy(id_bytes, 0, header, position, id_bytes.length);
			position += id_bytes.length;
			AppLogger.logInfoIfEnabled("#_CryptoUtils", "id: length= " + tuple.id.length() + ", array size= " + id_bytes.length + ", id= " + tuple.id);
			
			System.arraycopy(tuple.selfPublicKey, 0, header, position, tuple.selfPublicKey.length);
			position += tuple.selfPublicKey.length;
			AppLogger.logInfoIfEnabled("#_CryptoUtils", "selfPublicKey: length= " + tuple.selfPublicKey.length + ", " + DataUtil.bytesToHexString(tuple.selfPublicKey));
			
			System.arraycopy(tuple.tempPublicKey, 0, header, position, tuple.tempPublicKey.length);
			position += tuple.tempPublicKey.length;
			AppLogger.logInfoIfEnabled("#_CryptoUtils", "tempPublicKey: length= " + tuple.tempPublicKey.length + ", " + DataUtil.bytesToHexString(tuple.tempPublicKey));
			
			// In the bytes the tuple's vector comes before its encrypted key, the reverse of the
			// EncryptedTuple constructor's argument order.
			System.arraycopy(tuple.vector, 0, header, position, tuple.vector.length);
			position += tuple.vector.length;
			AppLogger.logInfoIfEnabled("#_CryptoUtils", "initializationVector: " + Base64.encodeToString(tuple.vector, Base64.DEFAULT));
			
			System.arraycopy(tuple.encryptedKey, 0, header, position, tuple.encryptedKey.length);
			position += tuple.encryptedKey.length;
			AppLogger.logInfoIfEnabled("#_CryptoUtils", "mEncryptedKey: " + Base64.encodeToString(tuple.encryptedKey, Base64.DEFAULT));
		}

		Log.i("#_CryptoUtils", "offset = " + position);

		return header;
	}

	public static byte[] generateAesKey()
	{
		try
		{
			KeyGenerator keygen = KeyGenerator.getInstance("AES");
			// 256 bits, so the encoded key is 32 bytes, and under CTR its encryption also fills
			// the 32-byte encrypted-key slot.
			keygen.init(256);
			Key key = keygen.generateKey();

			AppLogger.logInfoIfEnabled("#_CryptoUtils", "generateAESKey: length=" + key.getEncoded().length + ", data=" + key.toString());
			return key.getEncoded();

		} catch (NoSuchAlgorithmException e) {
			// AES - should not be the case
			Log.w("#_CryptoUtils", Log.getStackTraceString(e));
			return null;
		}
	}
	
	public static byte[] md5Hash(byte[] data) {
		try {

			Log.d("#_CryptoUtils", "generateHash: prep md");
			// Yields a 16-byte digest; any exception is caught below, logged, and turned into a
			// null return.
			MessageDigest md = MessageDigest.getInstance("MD5");
			Log.d("#_CryptoUtils", "generateHash: md digest");
			byte[] hash = md.digest(data);
			AppLogger.logDebugIfEnabled("#_CryptoUtils", "generateHash: mHeaderHash = " + Arrays.toString(hash) + " / " + hash.length);
			return hash;
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.logWarn("#_CryptoUtils", "MessageDigest onFailed");
		}
		
		return null;
	}
	
	public static byte[] generateIv() {
		SecureRandom randomSecureRandom = new SecureRandom();
		// 16 bytes, the AES block size the CTR cipher requires for its IV; each call draws new
		// random bytes.
		byte[] iv = new byte[16];
		randomSecureRandom.nextBytes(iv);
		AppLogger.logInfoIfEnabled("#_CryptoUtils", "iv encoded= " + Base64.encodeToString(iv, Base64.DEFAULT));
		return iv;
	}

	/**
	 * Encrypts aesKey under rawKey with AES-CTR and a fresh IV, so the ciphertext is as long as
	 * aesKey. tempPublicKey is stored as given, so it must already be 33 bytes. A rawKey that isn't a
	 * valid AES length fails init, and any cipher failure returns null.
	 */
	public static EncryptedTuple generateNewSecretTuple(String resourceId, byte[] selfPublicKey, byte[] tempPublicKey , byte[] aesKey, byte[] rawKey) {
		AppLogger.logInfoIfEnabled("#_CryptoUtils", "generateNewSecretTuple()");
		AppLogger.logInfoIfEnabled("#_CryptoUtils", "generateSecretTuple id = " + resourceId + ", selfPublicKey= " + DataUtil.bytesToHexString(selfPublicKey) 
				+ ", temp publicKey length= " + tempPublicKey.length + ", secret length= " + rawKey.length);

		// An empty rawKey makes SecretKeySpec throw IllegalArgumentException here, outside the
		// try, so that case isn't turned into null.
		Key secretKey = new SecretKeySpec(rawKey, "AES");

		//ENC_IV Generate IV 16 byte
		byte[] iv = CryptoUtils.generateIv();

			try {
				//ENC_Algorithm = AES_CTR
				Cipher aesEncrypt = Cipher.getInstance("AES/CTR/NoPadding");
				// A fresh IV for each tuple keeps CTR from repeating the keystream under the same
				// rawKey.
				aesEncrypt.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
				//ENC_K Encrypt TempK
				byte[] encryptedKey = aesEncrypt.doFinal(aesKey);
				AppLogger.logInfoIfEnabled("#_CryptoUtils", "encryptedKey= " + Base64.encodeToString(encryptedKey, Base64.DEFAULT) + ", length= " + encryptedKey.length);

				// The IV is kept in the tuple because the same IV and rawKey are needed to recover
				// aesKey.
				return new EncryptedTuple(resourceId, selfPublicKey, tempPublicKey, encryptedKey, iv);
			} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
				Log.w("#_CryptoUtils", Log.getStackTraceString(e));
				return null;
			}
	}

	/**
	 * Same encryption as generateNewSecretTuple, but tempPublicKeyBytes is turned into an
	 * ECPublicKey and stored in compressed point form. That form is one prefix byte plus the x
	 * coordinate, e.g. 33 bytes for a 32-byte field. Returns null if either the encryption or the
	 * key conversion fails.
	 */
	public static EncryptedTuple generateEcSecretTuple(String resourceId, byte[] selfPublicKey, byte[] tempPublicKeyBytes , byte[] aesKey, byte[] rawKey) {

		AppLogger.logInfoIfEnabled("#_CryptoUtils", "generateSecretTuple()");
		AppLogger.logInfoIfEnabled("#_CryptoUtils", "generateSecretTuple id = " + resourceId +
				", selfPublicKey= " + DataUtil.bytesToHexString (selfPublicKey) +
				", temp publicKey length= " + tempPublicKeyBytes.length +
				", secret length= " + rawKey.length);

		Key secretKey = new SecretKeySpec(rawKey, "AES");

		// ENC_IV Generate IV 16 byte
		byte[] iv = CryptoUtils.generateIv();

		// Declared outside the try so the cipher result is still in scope when the tuple is built
		// after the key conversion.
		byte[] encryptedKey = null;
		ECPublicKey key = null;
		try {
			// ENC_Algorithm = AES_CTR
			Cipher aesEncrypt = Cipher.getInstance("AES/CTR/NoPadding");
			aesEncrypt.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
			// ENC_K Encrypt TempK
			encryptedKey = aesEncrypt.doFinal(aesKey);

			AppLogger.logInfoIfEnabled("#_CryptoUtils", "encryptedKey= " + Base64.encodeToString(encryptedKey, Base64.DEFAULT) + ", length= " + encryptedKey.length);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
			Log.w("#_CryptoUtils", Log.getStackTraceString(e));
			return null;
		}

		try {
			// Any exception from the conversion is swallowed; the null check below then returns
			// null, even though the encryption has already run.
			key = DataUtil.generateECPublicKey(tempPublicKeyBytes);
		} catch (Exception e) {
			// key stays null, no tuple is created
		}

		if (key == null) {
			return null;
		}

		// temp public key in compressed point form
		byte[] encoded = key.getQ().getEncoded(true);

		return new EncryptedTuple(resourceId, selfPublicKey, encoded, encryptedKey, iv);

	}

	/**
	 * Returns -1 for a file without the "IXF" magic or with an extension other than .aac or .pcm
	 * (case-insensitive). For .aac it returns a value derived from the chunk count, and for .pcm a
	 * number taken from the file name.
	 */
	public static int getAudioDuration(String voiceMsgPath) throws IOException {
		AppLogger.logInfoIfEnabled("#_CryptoUtils", "getVoiceMailChunks: path = " + voiceMsgPath);
		CryptoFile file = new CryptoFile(voiceMsgPath, "r");
		// isIxFile closes this file's channel at the end of its read; the .aac branch reads
		// through a separate RandomAccessFile.
		boolean ixFile = file.isIxFile();
		
		if (ixFile) {
			Log.i("#_CryptoUtils", "ix files");
			
			if (voiceMsgPath.toLowerCase().endsWith(".aac")) {
				RandomAccessFile raFile = new RandomAccessFile(voiceMsgPath, "r");
				// Skips the full 10556-byte header written by formatFileHeaderWithHash; audio
				// chunks start right after it.
				long audioOffset = 10556;
				raFile.seek(audioOffset); // start_audio

				int voiceChunks = 0;
				int message_chunk_size = 4;
				
				// Each chunk is a 4-byte length prefix, decoded by FileUtils.bytesToInt, followed
				// by the body. The loop stops at end of file on either read, or on a negative
				// length. A zero length still counts as a chunk, because reading into an empty
				// array returns 0, not -1.
				while (true) {
					if (message_chunk_size == -1) {
						break;
					}

					byte[] cipherChunk = new byte[4];
					int message_chunk_index = raFile.read(cipherChunk);
					if (message_chunk_index == -1) {
						break;
					}

					int message_chunk_length = FileUtils.bytesToInt(cipherChunk);
					if (message_chunk_length < 0) {
						break;
					}

					long remaining = raFile.length() - raFile.getFilePointer();
					// The buffer never exceeds the bytes left in the file and is at least 1 byte,
					// so a read at end of file returns -1 and ends the loop. For example, a length
					// of 5000 with 120 bytes left reads 120 bytes.
					byte[] message_chunk = new byte[(int) Math.min(message_chunk_length, Math.max(remaining, 1))];
					message_chunk_size = raFile.read(message_chunk);

					if (message_chunk_size == -1) {
						break;
					}

					voiceChunks++;
				}

				Log.i("#_CryptoUtils", "end reading, chunks count = " + voiceChunks);

				raFile.close();

				// Integer arithmetic: 100 chunks give 3300 / 1000 = 3, and fewer than 31 chunks
				// give 0.
				return voiceChunks * 33/1000;
				
			} else if (voiceMsgPath.toLowerCase().endsWith(".pcm")) {

				// The text between the last '-' and the following ".pcm" is parsed, e.g.
				// "rec-1500.pcm" gives 1500. If that text isn't a number, valueOf throws and the
				// catch returns 0.
				int dashIndex = voiceMsgPath.lastIndexOf("-");
				int pcmIndex = voiceMsgPath.toLowerCase().indexOf(".pcm", dashIndex + 1);
				try {
					return Integer.valueOf(voiceMsgPath.substring(dashIndex + 1, pcmIndex));

				} catch (Exception e) {
					AppLogger.logError("#_CryptoUtils", "getVoiceMsgDuration exception: " + e.toString());
					return 0;
				}
			}
			
		} else {
			Log.w("#_CryptoUtils", "not ix files");
		}

		return -1;
	}

}

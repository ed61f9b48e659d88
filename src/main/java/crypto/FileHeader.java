/*
 * Parses the header bytes that follow the 4-byte magic of an encrypted file into a length, a hash,
 * a raw vector and up to 50 EncryptedTuple entries. CryptoFile passes the 10552 bytes it read
 * after the magic. The field widths are fixed and mirror the layout
 * CryptoUtils.formatFileHeaderWithHash describes. Parsing happens once, in the constructor, and
 * the getters return the stored arrays.
 */
package crypto;

import android.util.Base64;
import android.util.Log;

import com.ix.r2.ruby.keyclient.util.DataUtil;

import util.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import app.files.EncryptedTuple;

public class FileHeader {

	private String magic;
	private int headerLength;
	private byte[] headerHash;
	private byte[] rawVector;
	private List secretTuples;

	public byte[] getHeaderHash() {
		return headerHash;
	}

	public byte[] getRawVector() {
		return rawVector;
	}

	public List getSecretTuples() {
		return secretTuples;
	}

	/**
	 * The file's content key as the header's first tuple holds it, encrypted for that tuple's
	 * receiver; empty when the header has no tuple.
	 */
	public byte[] getEncryptedFileKey() {
		return secretTuples.isEmpty() ? new byte[0] : ((EncryptedTuple) secretTuples.get(0)).encryptedKey;
	}

	public FileHeader(String magic, byte[] head) {
		this.magic = magic;
		// Must exist before parseHeader runs, since parsing adds tuples to it.
		secretTuples = new ArrayList();
		parseHeader(head);
	}

	private void parseHeader(byte[] header) {
		Log.i("#_CryptoFileHeader", "data length = " + header.length);

		// Offsets are relative to the end of the magic: 0..3 is the length, 4..35 the hash, 36..51
		// the raw vector, and 52 onward the tuples.
		byte length_bytes[] = Arrays.copyOfRange(header, 0, 4);
		// bytesToInt reads big-endian; the writer stores 0 here.
		this.headerLength = CryptoUtils.bytesToInt(length_bytes);
		Log.d("#_CryptoFileHeader", "header length = " + this.headerLength);

		byte hash_bytes[] = Arrays.copyOfRange(header, 4, 36);
		this.headerHash = hash_bytes;
		AppLogger.logDebugIfEnabled("#_CryptoFileHeader", "header hash = " + Base64.encodeToString(headerHash, Base64.DEFAULT));
		
		int position = 36;
	
		byte vector_bytes[] = Arrays.copyOfRange(header, position, position + 16);
		this.rawVector = vector_bytes;
		AppLogger.logDebugIfEnabled("#_CryptoFileHeader", "raw vector = " + Base64.encodeToString(rawVector, Base64.DEFAULT));
		
		position += 16;
		
		// each tuple: id(64) + self public key(65) + temp public key(33) + vector(16) + encrypted key(32)
		for (int i = 0; i < 50; i++) {
			// Slots are 210 bytes, so 50 slots end at 52 + 50 * 210 = 10552, exactly the buffer
			// CryptoFile reads. The loop stops at the first slot with an all-zero key, public-key
			// or vector field, so zero-filled unused slots end the list.
			byte id_bytes[] = Arrays.copyOfRange(header, position, position + 64);
			// Decoded with the platform charset over all 64 bytes, so an id shorter than 64 bytes
			// keeps its trailing zero bytes as NUL characters.
			String id = new String(id_bytes);
			position += id_bytes.length;

			byte self_public_key_bytes[] = Arrays.copyOfRange(header, position, position + 65);
			position += 65;

			byte temp_public_key_bytes[] = Arrays.copyOfRange(header, position, position + 33);
			position += temp_public_key_bytes.length;

			byte tuple_vector_bytes[] = Arrays.copyOfRange(header, position, position + 16);
			position += tuple_vector_bytes.length;

			byte encrypted_key_bytes[] = Arrays.copyOfRange(header, position, position + 32);
			position += encrypted_key_bytes.length;

			// The id isn't checked; a slot ends parsing only through one of these four fields.
			if (CryptoUtils.isAllZero(self_public_key_bytes)) {
				Log.d("#_CryptoFileHeader", "selfPublicKey should not be all zero");
				break;
			}
			
			if (CryptoUtils.isAllZero(temp_public_key_bytes)) {
				Log.d("#_CryptoFileHeader", "tempPublicKey should not be all zero");
				break;
			}
			
			if (CryptoUtils.isAllZero(tuple_vector_bytes)) {
				Log.d("#_CryptoFileHeader", "vector should not be all zero");
				break;
			}

			if (CryptoUtils.isAllZero(encrypted_key_bytes)) {
				Log.d("#_CryptoFileHeader", "encryptedKey should not be all zero");
				break;
			}
			
			// The constructor takes the encrypted key before the vector, the reverse of their
			// order in the bytes.
			secretTuples.add(new EncryptedTuple(id, self_public_key_bytes, temp_public_key_bytes, encrypted_key_bytes, tuple_vector_bytes));
		}
	}

	@Override
	public String toString() {
		String result = "";
		result += "magic = " + magic + 
				", header length = " + headerLength +
				", header hash = " + Base64.encodeToString(headerHash, Base64.DEFAULT) +
				", raw vector = " + Base64.encodeToString(rawVector, Base64.DEFAULT);
		
		if (secretTuples != null) {
			Iterator It = secretTuples.iterator(); 
			while(It.hasNext()){
				EncryptedTuple tuple = (EncryptedTuple) It.next();
				result += "secret id = " + tuple.id + 
						", self public key = " + DataUtil.bytesToHexString(tuple.selfPublicKey)+ 
						", temp public key = " + DataUtil.bytesToHexString(tuple.tempPublicKey) + 
						", encrypted key = " + DataUtil.bytesToHexString(tuple.encryptedKey) + 
						", vector = " + DataUtil.bytesToHexString(tuple.vector);
			}
		}
		
		return result;
	}

}

/*
 * Single entry point that routes file, stream and text encryption and decryption to helpers
 * created once per process. The file operations share one flow: load the signed-up user's id and
 * public key from SharedPrefManager, then ask RawKeyHelper for the file's raw key and IV. The
 * path, key and IV then go to a decrypting, header-preparing or header-rewriting helper. Text
 * encryption builds parallel receiver and public-key lists with the user first. Results and errors
 * reach the caller only through callbacks.
 */
package crypto;

import android.content.Context;
import android.util.Log;

import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.ContactShortcut;

import com.ix.r2.ruby.keyclient.util.DataUtil;

import util.AppLogger;

import app.crypto2.DecryptHelper;
import app.crypto2.EncryptHelper;
import app.crypto2.FileHeaderHelper;
import app.crypto2.GenTupleHelper;
import app.crypto2.HeaderRewriter;
import app.crypto2.RawKeyHelper;
import app.crypto2.TextDecryptHelper;
import app.crypto2.TextEncryptHelper;
import app.crypto2.ThumbnailEncryptor;

import callback.DecryptCallback;
import callback.DecryptCallback2;
import callback.EncryptCallback2;
import callback.EncryptCallback3;
import app.crypto2.callback.HeaderPreparedCallback;
import callback.RawKeyCallback;
import app.crypto2.callback.RewriteHeaderCallback;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * 
 * @notice
 * DO NOT IMPLEMENT USING STREAM DATA
 * A STREAM IS USED FOR SEQUENTIAL ACCESS TO THE DATA
 * SKIPPING TO THE INDICATED BYTE, e.g. RandomAccessFile().seek(size) SHOULD ONLY BE RESERVED TO JUMPING SHORT DISTANCES FORWARD AND MARK/RESEST FOR SHORT BACK STEPS
 *
 */
public class FileCryptoManager {

	/**
	 * All helpers are created once in the constructor and shared by every call on the singleton.
	 */
	private DecryptHelper decryptHelper;
	private HeaderRewriter headerRewriter;
	private GenTupleHelper genTupleHelper;
	private RawKeyHelper rawKeyHelper;
	private EncryptHelper encryptHelper;
	private ThumbnailEncryptor streamEncryptor;
	private TextEncryptHelper textEncryptHelper;
	private TextDecryptHelper textDecryptHelper;

	/**
	 * Fixed by whichever getInstance call creates the instance; contexts passed to later calls are
	 * ignored.
	 */
	private Context context;
	private static FileCryptoManager instance;
	private String streamWarning = "You should not implement this using a stream. A stream is used for sequential access to data. Skipping should only be used for jumping short distances forward and mark/reset only for jumping small distances back.";

	private FileCryptoManager(Context mContext){
		this.context = mContext;
		decryptHelper = DecryptHelper.create();
		rawKeyHelper = RawKeyHelper.create();
		encryptHelper = EncryptHelper.create(context);
		streamEncryptor = ThumbnailEncryptor.newInstance();
		headerRewriter = HeaderRewriter.create();
		genTupleHelper = GenTupleHelper.create();
		textEncryptHelper = TextEncryptHelper.create();
		textDecryptHelper = TextDecryptHelper.create();
	}

	/**
	 * Lazily creates the singleton with the context from ApplicationContextHelper; if the other
	 * overload ran first, its context is kept.
	 */
	public static FileCryptoManager getInstance() {
		if (instance == null) {
			instance = new FileCryptoManager(ApplicationContextHelper.getInstance().getContext());
		}
		
		return instance;
	}
	
	/**
	 * Returns any existing instance unchanged, so context only matters on the first call.
	 */
	public static FileCryptoManager getInstance(Context context) {
		if (instance == null) {
			instance = new FileCryptoManager(context);
		}
		return instance;
	}

	/**
	 * Passes the cipher text and the caller's own id and public key straight to decryptTextJson.
	 * The result arrives through callback.
	 */
	public void decryptText(String cipherText, String selfId, String selfPublicKey, DecryptCallback2 callback) {
		textDecryptHelper.decryptTextJson(cipherText, selfId, selfPublicKey, callback);
	}

	/**
	 * Decrypts the file to a file, as decryptToFile does, and hands on its path, then its
	 * bytes: the Drive share reads the path, the PDF viewer the bytes.
	 */
	public void decryptFile(String path, final DecryptCallback callback) {
		decryptToFile(path, new DecryptCallback() {
			@Override
			public void onDecrypted(String decryptedPath) {
				// The path is delivered first. If reading the whole file into memory then fails,
				// the same callback also gets onFailed with code 6 and the IOException message.
				callback.onDecrypted(decryptedPath);
				try {
					callback.onDecrypted(FileUtils.readFileToByteArray(new File(decryptedPath)));
				} catch (IOException e) {
					callback.onFailed(6, e.getMessage());
				}
			}

			@Override
			public void onDecrypted(byte[] data) {
				callback.onDecrypted(data);
			}

			@Override
			public void onFailed(int errorCode, String errorMessage) {
				callback.onFailed(errorCode, errorMessage);
			}
		});
	}

	public void decryptToFile(final String path, final DecryptCallback callback) {
		// If loadSignUpContact returns null, getUid throws NullPointerException here, before any
		// callback is invoked.
		String selfId = SharedPrefManager.getInstance(context).loadSignUpContact().getUid();
		String selfPublicKey = SharedPrefManager.getInstance(context).loadSignUpContact().getPublicKey();
		
		// Nothing is returned from this method; decryption continues in onRawKey, and a failure is
		// forwarded to the caller with its code and message unchanged.
		rawKeyHelper.getRawKeyFromFile(selfId, selfPublicKey, path, new RawKeyCallback() {
			
			@Override
			public void onRawKey(String rawKeyId, byte[] rawKey, byte[] fileIv) {
				AppLogger.logDebug("#_FileCryptoManager", "IV=" + DataUtil.bytesToHexString(fileIv));

				// The caller's callback is passed on as is, so decryptHelper reports the result or
				// failure directly to the caller.
				decryptHelper.decryptToFile(context, path, rawKey, fileIv, callback);
				
			}

			@Override
			public void onFailed(int errorCode, String errorMessage) {
				Log.w("#_FileCryptoManager", "onFailed: " + errorMessage);
				callback.onFailed(errorCode, errorMessage);
			}
		});
	}

	/**
	 * Same flow as decryptToFile, except the content is decrypted to memory through
	 * decryptToMemory.
	 */
	public void decryptFileWithKey(final String path, final DecryptCallback callback) {
		String selfId = SharedPrefManager.getInstance(context).loadSignUpContact().getUid();
		String selfPublicKey = SharedPrefManager.getInstance(context).loadSignUpContact().getPublicKey();

		// Same raw-key request as decryptToFile; only the final helper call differs.
		rawKeyHelper.getRawKeyFromFile(selfId, selfPublicKey, path, new RawKeyCallback() {

			@Override
			public void onRawKey(String rawKeyId, byte[] rawKey, byte[] fileIv) {
				AppLogger.logDebugIfEnabled("#_FileCryptoManager", "IV=" + DataUtil.bytesToHexString(fileIv));

				decryptHelper.decryptToMemory(context, path, rawKey, fileIv, callback);
			}

			@Override
			public void onFailed(int errorCode, String errorMessage) {
				Log.w("#_FileCryptoManager", "onFailed: " + errorMessage);
				callback.onFailed(errorCode, errorMessage);
			}
		});
	}

	/* ThumbnailEncryptor */
	public void saveStream(ByteArrayInputStream stream, String path){
		// This takes no callback, so the caller isn't told when the encryption finishes or fails.
		streamEncryptor.encryptStream(context, stream, path);
	}

	public void encryptList(List holderList, String path, EncryptCallback2 callback){
		// holderList and path go to EncryptHelper unchanged; that helper was built with the
		// context at construction.
		encryptHelper.encryptFiles(holderList, path, callback);
	}

	public void encryptStream(ByteArrayInputStream stream, String path, EncryptCallback2 callback){
		// Calls encryptStreamHashed; encryptStreamWithCallback below passes the same arguments to
		// a different ThumbnailEncryptor method.
		streamEncryptor.encryptStreamHashed(context, stream, path, callback);

	}

	public void encryptStreamWithCallback(ByteArrayInputStream stream, String path, EncryptCallback2 callback) {
		streamEncryptor.encryptStreamWithCallback(context, stream, path, callback);
	}


	public void encryptText(String text, ContactShortcut targetContact, ContactShortcut selfContact, EncryptCallback3 callback) {
		AppLogger.logDebug("#_FileCryptoManager", "encryptText()");

		// Both contacts are required. Each null case reports code 6 to a non-null callback and
		// returns without encrypting.
		if (targetContact == null) {
			AppLogger.logError("#_FileCryptoManager", "encryptText: targetContact should not be null");
			if (callback != null) {
				callback.onFailed(6, "selfContact should not be null");
			}
			
			return;
		}

		if (selfContact == null) {
			AppLogger.logError("#_FileCryptoManager", "encryptText: selfContact should not be null");
			if (callback != null) {
				callback.onFailed(6, "selfContact should not be null");
			}
			return;
		}


		// The sender is added first and the target second, keeping the two lists aligned by index.
		List<String> receiverList = new ArrayList();
		List<byte[]> publicKeyList = new ArrayList<byte[]>();

		receiverList.add(selfContact.getUid());
		// Contacts keep public keys as strings; DataUtil.hexStringToBytes converts them to the
		// byte form the helper takes.
		publicKeyList.add(DataUtil.hexStringToBytes(selfContact.getPublicKey())); //getPublicKey
		receiverList.add(targetContact.getUid());
		publicKeyList.add(DataUtil.hexStringToBytes(targetContact.getPublicKey())); //getPublicKey
		textEncryptHelper.encryptText(text, receiverList, publicKeyList, callback);
	}

	public void encryptTextWithKeys(String text, List receiverList, List publicKeyList, EncryptCallback3 callback) {
		// The lists are passed through as given, with no contact lookup or null check here.
		textEncryptHelper.encryptText(text, receiverList, publicKeyList, callback);
	}
	/* ThumbnailEncryptor */
	public void storeStream(ByteArrayInputStream stream, String path){
		// Makes the same call as saveStream.
		streamEncryptor.encryptStream(context, stream, path);
	}

	/**
	 * Like encryptText, but self comes from the stored sign-up contact. The receiver is given as
	 * an id plus a hex public key, and the work goes through encryptTextWithKey.
	 */
	public void encryptX3Key(String textToEncrypt, String userId, String publicKey, EncryptCallback3 callback) {
		AppLogger.logDebug("#_FileCryptoManager", "encryptX3ContentKey()");

		// Uses the no-argument SharedPrefManager.getInstance, unlike the other methods here, which
		// pass the stored context.
		ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
		if (selfContact == null) {
			AppLogger.logError("#_FileCryptoManager", "encryptX3ContentKey: selfContact should not be null");
			if (callback != null) {
				callback.onFailed(6, "selfContact should not be null");
			}
			return;
		}

		List<String> receiverList = new ArrayList();
		List<byte[]> publicKeyList = new ArrayList<byte[]>();

		// Same self-then-receiver list order as encryptText.
		receiverList.add(selfContact.getUid());
		publicKeyList.add(DataUtil.hexStringToBytes(selfContact.getPublicKey())); //getPublicKey
		receiverList.add(userId);
		publicKeyList.add(DataUtil.hexStringToBytes(publicKey)); //getPublicKey
		textEncryptHelper.encryptTextWithKey(textToEncrypt, receiverList, publicKeyList, callback);
	}


	public void requestRawKey(final String path, final RawKeyCallback callback) {
		String selfId = SharedPrefManager.getInstance(context).loadSignUpContact().getUid();
		String selfPublicKey = SharedPrefManager.getInstance(context).loadSignUpContact().getPublicKey();

		// The caller's callback goes straight to RawKeyHelper, so the raw key and file IV reach
		// the caller without any further step.
		rawKeyHelper.getRawKeyFromFile(selfId, selfPublicKey, path, callback);
	}

	/**
	 * Prepares the file header for the given receivers.
	 */
	public void prepareFileHeader(final String path, final List deviceID_list_conference, final HeaderPreparedCallback callback) {	
		// deviceID_list_conference must not be null: its size is read for this log before any
		// other work.
		Log.i("#_FileCryptoManager", "prepareFileHeader: source= " + path + ", receiver list size= " + deviceID_list_conference.size());
		
		String selfId = SharedPrefManager.getInstance(context).loadSignUpContact().getUid();
		String selfPublicKey = SharedPrefManager.getInstance(context).loadSignUpContact().getPublicKey();
		
		rawKeyHelper.getRawKeyFromFile(selfId, selfPublicKey, path, new RawKeyCallback() {
			
			@Override
			public void onRawKey(String rawKeyId, byte[] rawKey, byte[] fileIv) {
				// The receivers, key and IV go to the static FileHeaderHelper.prepareFileHeader,
				// which reports to callback.
				FileHeaderHelper.prepareFileHeader(context, path, rawKey, deviceID_list_conference, fileIv, callback);
			}

			@Override
			public void onFailed(int errorCode, String errorMessage) {
				// HeaderPreparedCallback takes only a code, so the message is dropped; a null
				// callback is skipped.
				if (callback != null) callback.onFailed(errorCode);
			}
		});
	}

	/**
	 * Prepares the X3 file header for the given receivers.
	 */
	public void prepareS3FileHeader(final String path, final List deviceID_list_conference, final HeaderPreparedCallback callback) {
		Log.i("#_FileCryptoManager", "prepareFileHeader: source= " + path + ", receiver list size= " + deviceID_list_conference.size());

		String selfId = SharedPrefManager.getInstance(context).loadSignUpContact().getUid();
		String selfPublicKey = SharedPrefManager.getInstance(context).loadSignUpContact().getPublicKey();

		rawKeyHelper.getRawKeyFromFile(selfId, selfPublicKey, path, new RawKeyCallback() {

			@Override
			public void onRawKey(String rawKeyId, byte[] rawKey, byte[] fileIv) {
				AppLogger.logDebugIfEnabled("#_FileCryptoManager", "prepareX3FileHeader: rawKey received");

				// The only difference from prepareFileHeader is this call to
				// FileHeaderHelper.prepareS3FileHeader.
				FileHeaderHelper.prepareS3FileHeader(context, path, rawKey, deviceID_list_conference, fileIv, callback);
			}

			@Override
			public void onFailed(int errorCode, String errorMessage) {
				if (callback != null) callback.onFailed(errorCode);
			}
		});
	}

	/**
	 * Rewrites the file header for the given receivers.
	 */
	public void rewriteFileHeader(final String path, final List deviceID_list_conference, final RewriteHeaderCallback callback){
		Log.i("#_FileCryptoManager", "rewriteFileHeader: source= " + path + ", receiver list size= " + deviceID_list_conference.size());
		
		String selfId = SharedPrefManager.getInstance(context).loadSignUpContact().getUid();
		String selfPublicKey = SharedPrefManager.getInstance(context).loadSignUpContact().getPublicKey();
		
		rawKeyHelper.getRawKeyFromFile(selfId, selfPublicKey, path, new RawKeyCallback() {
			
			@Override
			public void onRawKey(String rawKeyId, byte[] rawKey, byte[] fileIv) {
				// The receivers, key and IV go to HeaderRewriter, which reports to callback.
				headerRewriter.rewriteHeader(context, path, rawKey, deviceID_list_conference, fileIv, callback);
				
			}

			@Override
			public void onFailed(int errorCode, String errorMessage) {
				// Unlike the prepare methods, the message is passed on and callback isn't
				// null-checked, so callback must be non-null.
				callback.onFailed(errorCode, errorMessage);	
			}
		});
	}

}

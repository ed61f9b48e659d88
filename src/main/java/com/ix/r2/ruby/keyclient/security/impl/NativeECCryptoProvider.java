/*
 * Wraps a native elliptic-curve library behind the AbstractECCryptoProvider hooks. Each instance
 * holds one key pair, which native code identifies by mType, and answers ECDH, ECDSA sign and
 * ECDSA verify requests through ECCryptoCallback. Constructors obtain the pair from native
 * generation, from provisioning or from supplied bytes, push it into native state with InitKeys,
 * and parse the public half into mPublicKey, which drives mInit. Every do* override first lets the
 * superclass try the request and only proceeds when the superclass declines. A host-key instance
 * is cached in a static field, and its key pair is persisted as AES-CBC ciphertext under an
 * AndroidKeyStore key.
 */
package com.ix.r2.ruby.keyclient.security.impl;

import android.content.Context;
import android.os.Bundle;

import com.ix.r2.ruby.keyclient.KeyClientManager;
import com.ix.r2.ruby.keyclient.impl.Util;
import com.ix.r2.ruby.keyclient.interfaces.ECCryptoCallback;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.interfaces.KeyClientHostKeyCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.R2SecurityKey;
import com.ix.r2.ruby.keyclient.interfaces.SecurityKey;
import com.ix.r2.ruby.keyclient.security.AgreementHolder;
import com.ix.r2.ruby.keyclient.security.FullSecretHolder;
import com.ix.r2.ruby.keyclient.security.PrivateKeyHolder;
import com.ix.r2.ruby.keyclient.security.PublicKeyHolder;
import com.ix.r2.ruby.keyclient.security.SecretHolder;
import com.ix.r2.ruby.keyclient.security.SignatureHolder;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.r2.ruby.keyclient.util.LogUtils;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Security;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.spongycastle.jce.interfaces.ECPrivateKey;
import org.spongycastle.jce.interfaces.ECPublicKey;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class NativeECCryptoProvider extends AbstractECCryptoProvider
{
	private static final String TAG = LogUtils.getTagPrefix() + NativeECCryptoProvider.class.getSimpleName();

	/**
	 * Values for mType. Every native call that takes a type receives this value, and the
	 * constructors without a type argument default to the file key.
	 */
	public static final int INSTANCE_TYPE_FILE_KEY = 0;
	public static final int INSTANCE_TYPE_HOST_KEY = 1;

	/**
	 * Process-wide cache, filled by restoreHostKeyCryptoProvider and returned on later calls until
	 * encryptedHostKeyInfo arrives as null.
	 */
	private static NativeECCryptoProvider mHostKeyECCryptoProvider = null;
	private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
	private static final String HOST_KEY_ALIAS = "HostKey";

	/**
	 * Parsed key objects. mPublicKey also acts as the cache for generatePublicKey and is the
	 * source of generatePublicKeyBytes.
	 */
	private ECPrivateKey mPrivateKey = null;
	private ECPublicKey mPublicKey = null;
	/**
	 * Raw private bytes and the hex of the public bytes exactly as they were supplied, so the hex
	 * may hold either a 33-byte or a 65-byte encoding.
	 */
	private byte[] mPrivateKeyByteArray = null;
	private String mPublicKeyString = null;
	/**
	 * Set to true once a public key has been parsed; isInit reports it.
	 */
	private boolean mInit = false;

	private int mType;

	/**
	 * Pairs the hex IV with the hex ciphertext of the encrypted host key; toString and the String
	 * constructor convert to and from the stored form iv:cipher.
	 */
	public static class HostKeyContainer
	{
		String mIV;
		String mCipher;
		
		public HostKeyContainer( String iv, String cipher )
		{
			mIV = iv;
			mCipher = cipher;
		}

		@Override
		public String toString()
		{
			return mIV + ":" + mCipher;
		}
		
		public HostKeyContainer( String keyInfo )
		{
			mIV = null;
			mCipher = null;

			// Anything other than exactly two colon-separated parts leaves both fields null, which
			// decryptHostKey then rejects. StringTokenizer skips empty tokens, so a leading or
			// doubled colon does not add a part.
			if ( keyInfo != null )
			{
				StringTokenizer tokenizer = new StringTokenizer( keyInfo, ":" );
				int tokenCount = tokenizer.countTokens();
				if ( tokenCount == 2 )
				{
					mIV = tokenizer.nextToken();
					mCipher = tokenizer.nextToken();
				} else
				{
					LogUtils.e( TAG, "invalid keyInfo" );
				}
			} else
			{
				LogUtils.e( TAG, "null keyInfo" );
			}
		}
	}

	/**
	 * The key pair comes from native InitPrivateKey for the given type.
	 */
	public NativeECCryptoProvider( int type )
	{
		super();
		mType = type;
		init();
	}

	public NativeECCryptoProvider( KeyClient keyClient, int type )
	{
		super( keyClient );
		mType = type;
		init();
	}
	
	public NativeECCryptoProvider()
	{
		super();
		mType = INSTANCE_TYPE_FILE_KEY;
		init();
	}

	/**
	 * Tries provisionCryptoKeyPairByFile first, and falls back to native InitPrivateKey through
	 * init() when there is no key client or nothing was provisioned.
	 */
	public NativeECCryptoProvider( KeyClient keyClient )
	{
		super( keyClient );
		mType = INSTANCE_TYPE_FILE_KEY;
		PrivateKeyHolder privateKeyHolder = provisionCryptoKeyPairByFile();

		if ( ( keyClient != null ) && ( privateKeyHolder != null ) )
		{
			mPrivateKeyByteArray = privateKeyHolder.getPrivateBytes();
			mPublicKeyString = Util.bytesToHexString(privateKeyHolder.getPublicBytes());
			InitKeys(mType, privateKeyHolder.getPrivateBytes(), privateKeyHolder.getPublicBytes());
			// mPublicKey is still null at this point, so this call reads the public key back from
			// native code, parses it and sets mInit.
			generatePublicKey();
		}
		else {
			init();
		}
	}

	/**
	 * Fails softly: a null holder leaves every key field null and mInit false, so callers must
	 * check isInit.
	 */
	private void init()
	{
		PrivateKeyHolder holder = InitPrivateKey(mType);
		if ( holder == null )
		{
			LogUtils.e(TAG, "InitPrivateKey fail");
			mInit = false;
			return;
		}
		mPrivateKeyByteArray = holder.getPrivateBytes();
		mPublicKeyString = Util.bytesToHexString(holder.getPublicBytes());
		// Native state must hold the pair before generatePublicKey runs, because that method reads
		// the key back through GetPublicKey.
		InitKeys(mType, mPrivateKeyByteArray, holder.getPublicBytes() );
		this.generatePublicKey();
	}

	/**
	 * Hex-string form of the byte constructor below; the host-key restore path uses it.
	 */
	public NativeECCryptoProvider( int type, String privateKey, String publicKey )
	{
		this( type, Util.hexStringToBytes(privateKey), Util.hexStringToBytes(publicKey));
	}

	public NativeECCryptoProvider( KeyClient keyClient, int type, String privateKey, String publicKey )
	{
		this( keyClient, type, Util.hexStringToBytes(privateKey), Util.hexStringToBytes(publicKey));
	}

	/**
	 * Takes the pair as given instead of generating one. The private array is stored by reference,
	 * not copied.
	 */
	public NativeECCryptoProvider( int type, byte[] privateKey, byte[] publicKey)
	{
		super();
		mType = type;
		mPrivateKeyByteArray = privateKey;
		mPublicKeyString = Util.bytesToHexString(publicKey);
		init(privateKey, publicKey);
	}

	public NativeECCryptoProvider( KeyClient keyClient, int type, byte[] privateKey, byte[] publicKey )
	{
		super( keyClient );
		mType = type;
		mPrivateKeyByteArray = privateKey;
		mPublicKeyString = Util.bytesToHexString(publicKey);
		init(privateKey, publicKey);
	}

	/**
	 * A failure to parse either key is only logged. mInit becomes true only when the public key
	 * parses, and native state then receives the public point re-encoded as uncompressed, so a
	 * 33-byte compressed input reaches InitKeys as 65 bytes.
	 */
	private void init( byte[] privateKey, byte[] publicKey )
	{
		// A null or zero-length privateKey throws here, outside the try blocks, because BigInteger
		// rejects both.
		BigInteger dInteger = new BigInteger( privateKey );
		int sign = dInteger.signum();

		try
		{
			mPrivateKey = Util.generateECPrivateKey( privateKey );
			byte[] key = mPrivateKey.getD().toByteArray();
			String keyD = Util.bytesToHexString(key);
		}
		catch (Exception e)
		{
			LogUtils.e(TAG,"generateECPrivateKey exception: "+e.toString());
		}
		
		try {
			mPublicKey = Util.generateECPublicKey( publicKey );
		}
		catch (Exception e)
		{
			LogUtils.e(TAG,"generateECPublicKey exception: "+e.toString());
		}

		if ((mPublicKey != null))
		{
			mInit = true;
			InitKeys(mType, privateKey, mPublicKey.getQ().getEncoded(false));
		}
	}

	public String getPrivateString()
	{
		return DataUtil.bytesToHexString(this.mPrivateKeyByteArray);
	}

	/**
	 * Returns the live array; reset zeroes it in place, and any holder of this reference sees that
	 * change.
	 */
	public byte[] getPrivateByteArray()
	{
		return mPrivateKeyByteArray;
	}

	/**
	 * Returns the same hex as getPublicString, in whatever encoding the key was supplied.
	 */
	@Override
	public String getPublicKey()
	{
		return mPublicKeyString;
	}

	public String getPublicString()
	{
		return mPublicKeyString;
	}

	/**
	 * Returns the cached key when one is present; otherwise reads the public key from native code
	 * for mType. A 65-byte result is treated as an uncompressed point and converted through its
	 * hex form, and any other length goes to generateECPublicKey. A parse failure clears mInit and
	 * returns null, while a null native result returns null and leaves mInit as it was.
	 */
	@Override
	protected PublicKey generatePublicKey()
	{
		if ( mPublicKey != null )
		{
			return mPublicKey;
		}
		PublicKeyHolder holder = GetPublicKey( mType );
		if ( holder != null )
		{
			try
			{
				if ( holder.getBytes().length == 65)
				{
					mPublicKey = Util.ucPublicKeyToPublicKey(Util.bytesToHexString(holder.getBytes()));
				}
				else
				{
					mPublicKey = Util.generateECPublicKey( holder.getBytes() );
				}

				mInit = true;
			}
			catch (Exception exception)
			{
				LogUtils.e(TAG, "generatePublicKey exception: " + exception.toString());
				mInit = false;
				return null;
			}
		}
		return mPublicKey;
	}

	/**
	 * Derives a shared secret from this instance's private key and the peer key. Once past the
	 * superclass it always returns true, delivers the outcome through the callback, and reports no
	 * ephemeral key.
	 */
	@Override
	protected boolean doECDHDecrypt( byte[] publicKey, ECCryptoCallback callback )
	{
		LogUtils.d(TAG, "doECDHDecrypt");

		if( super.doECDHDecrypt( publicKey, callback ) )
		{
			return true;
		}

		byte [] newPublicKey;

		// Only the encodings of a 256-bit point are accepted: 33 bytes compressed or 65
		// uncompressed.
		if( (publicKey.length != 65 ) && (publicKey.length != 33) )
		{
			LogUtils.e( TAG, "public key length incorrect: " + publicKey.length );
			callback.onECDHSharedSecretReady( STATUS_INVALID_ARGUMENT, null, null );
			return true;
		}
		else
		{
			if( publicKey.length == 65 )
			{
				newPublicKey = publicKey.clone();
			}
			else
			{
				// Parsing a 33-byte compressed key and re-encoding it with getEncoded(false)
				// produces the 65-byte form that native code receives.
				try {
					ECPublicKey tKey = Util.generateECPublicKey( publicKey );
					newPublicKey = tKey.getQ().getEncoded(false).clone();
				} catch (Exception e) {
					LogUtils.e(TAG, "Exception: "+e.toString());
					callback.onECDHSharedSecretReady( STATUS_CRYTO_ERROR, null, null );
					return true;
				}
			}

			// Pairs the private key held for mType with the uncompressed peer key.
			AgreementHolder holder = ECDHGetSelfAgreement( mType, newPublicKey );

			if( (holder != null) && (holder.getSecretHolder() != null) )
			{
				callback.onECDHSharedSecretReady( STATUS_OK, null, holder.getSecretHolder().getSecret() );
				return true;
			}
			else
			{
		        callback.onECDHSharedSecretReady( STATUS_CRYTO_ERROR, null, null );
		    	return true;
			}
		}
	}

	/**
	 * Works like doECDHDecrypt but returns the full secret from ECDHGetSelfAgreementFull, and it
	 * has no length check: only 33-byte keys are expanded, and every other length is copied
	 * through to native code unchanged.
	 */
	@Override
	protected boolean doECDHDecryptFull( byte[] publicKey, ECCryptoCallback callback )
	{
		LogUtils.d(TAG, "doECDHDecryptFull");

		if( super.doECDHDecryptFull( publicKey, callback ) )
		{
			return true;
		}

		byte [] newPublicKey;

		// compressed keys are expanded, any other length is passed through as is
		if( publicKey.length == 33 )
		{
			try {
				ECPublicKey tKey = Util.generateECPublicKey( publicKey );
				newPublicKey = tKey.getQ().getEncoded(false).clone();
			} catch (Exception e) {
				LogUtils.e(TAG, "Exception: "+e.toString());
				callback.onECDHSharedSecretReady( STATUS_CRYTO_ERROR, null, null );
				return true;
			}
		}
		else
		{
			newPublicKey = publicKey.clone();
		}

		FullSecretHolder holder = ECDHGetSelfAgreementFull( mType, newPublicKey );

		if( holder != null )
		{
			callback.onECDHSharedSecretReady( STATUS_OK, null, holder.getSecret() );
			return true;
		}
		else
		{
	        callback.onECDHSharedSecretReady( STATUS_CRYTO_ERROR, null, null );
	    	return true;
		}
	}

	/* Encrypt */
	@Override
	protected boolean doECDHEncrypt( byte[] publicKey, ECCryptoCallback callback )
	{
		// Unlike the decrypt paths, native ECDHGetAgreement takes no type, so mType does not
		// select the key. It returns an ephemeral public key together with the secret, and both
		// are passed to the callback.
		LogUtils.d(TAG, "doECDHEncrypt");

		if( super.doECDHEncrypt( publicKey, callback ) )
		{
			return true;
		}

		byte [] newPublicKey;

		if( (publicKey.length != 65 ) && (publicKey.length != 33 ) )
		{
			LogUtils.e( TAG, "public key length incorrect: " + publicKey.length );
			callback.onECDHSharedSecretReady( STATUS_INVALID_ARGUMENT, null, null );
			return true;
		}
		else
		{
			if( publicKey.length == 65 )
			{
				newPublicKey = publicKey.clone();
			}
			else
			{
				try {
					ECPublicKey tKey = Util.generateECPublicKey( publicKey );
					newPublicKey = tKey.getQ().getEncoded(false).clone();
				} catch (Exception e) {
					LogUtils.e(TAG, "Exception: "+e.toString());
					callback.onECDHSharedSecretReady( STATUS_CRYTO_ERROR, null, null );
					return true;
				}
			}

			AgreementHolder holder = ECDHGetAgreement( newPublicKey );

			if( ( holder != null ) && ( holder.getSecretHolder() != null ) )
			{
				byte [] empheralKey = holder.getEmpheralPublicKey();
				// The ephemeral key is parsed before it is handed out.
				try {
					ECPublicKey tKey = Util.generateECPublicKey( empheralKey );
					if( tKey != null )
					{
						callback.onECDHSharedSecretReady( STATUS_OK, empheralKey, holder.getSecretHolder().getSecret() );
						return true;
					}
				} catch (Exception e) {
					LogUtils.e(TAG, "Exception: "+e.toString());
					callback.onECDHSharedSecretReady( STATUS_CRYTO_ERROR, null, null );
				}

		    	return true;
			}
		}
        // Reached when the agreement or its secret is null.
        callback.onECDHSharedSecretReady( STATUS_CRYTO_ERROR, null, null );
    	return true;
	}

	/**
	 * Signs the digest in native code with the key held for mType. A null digest is rejected
	 * before native code is reached.
	 */
	@Override
	protected boolean doECDSASign( byte[] digest, byte[] salt, ECCryptoCallback callback )
	{
		LogUtils.d(TAG, "doECDSASign");

		if ( super.doECDSASign( digest, salt, callback ) )
		{
			return true;
		}

		if ( digest == null )
		{
			LogUtils.e( TAG, "doECDSASign: Null data" );
			callback.onECDSASignatureReady( STATUS_INVALID_ARGUMENT, null );
			return true;
		}

		SignatureHolder signatureHolder = ECDSAsign( mType, digest );

		if( signatureHolder != null )
		{
			LogUtils.d(TAG, "signature=" + Util.bytesToHexString(signatureHolder.getSignature()));
			callback.onECDSASignatureReady(STATUS_OK, signatureHolder.getSignature());
		}
		else
		{
			callback.onECDSASignatureReady( STATUS_CRYTO_ERROR, null );
			return true;
		}

		return true;
	}

	/**
	 * STATUS_OK here only means the check ran. The verdict is the boolean from native
	 * ECDSAVerifyOther, computed over the data argument, the signature and the caller's public
	 * key.
	 */
	@Override
	protected boolean doECDSAVerify( byte[] data, byte[] signature, byte[] digest, byte[] publicKey, ECCryptoCallback callback )
	{
		LogUtils.d(TAG, "doECDSAVerify");

		if ( super.doECDSAVerify( data, signature, digest, publicKey, callback ) )
		{
			return true;
		}

		int publicKeyLength = publicKey.length;
		callback.onECDSAVerify( STATUS_OK, ECDSAVerifyOther( mType, data, signature, publicKey ) );
		return true;
	}

	/**
	 * Signs through the key client's security key instead of native code. The digest is sent as
	 * hex and the hex reply is decoded back to bytes. The result arrives asynchronously through
	 * SecurityKeyDataCallback, so this method can return true before the callback fires.
	 */
	@Override
	protected boolean doSE_ECDSASign( byte[] data, byte[] digest, ECCryptoCallback callback )
	{
		LogUtils.d(TAG, "doSE_ECDSASign");

		if ( super.doSE_ECDSASign( data, digest, callback ) )
		{
			return true;
		}

		if ( digest == null )
		{
			LogUtils.e( TAG, "doSE_ECDSASign: Null digest" );
			callback.onECDSASignatureReady( STATUS_INVALID_ARGUMENT, null );
			return true;
		}

		// With the bypass flag set, a missing key client is fetched from KeyClientManager instead.
		if ( !bByPassKeyClientCheck && mKeyClient == null )
		{
			LogUtils.e( TAG, "doSE_ECDSASign: key client null" );
			callback.onECDSASignatureReady( STATUS_CLIENT_NOT_READY, null );
			return true;
		}

		if ( bByPassKeyClientCheck && mKeyClient == null )
		{
			// The fetched client is stored in mKeyClient, so later calls reuse it and skip this
			// lookup.
			mKeyClient = KeyClientManager.getKeyClientInstance( KeyClientManager.TYPE_SPARE_KEY_CLIENT );
		}

		// The cast throws ClassCastException if the client's key is not an R2SecurityKey.
		R2SecurityKey securityKey = (R2SecurityKey) mKeyClient.getSecurityKey();

		if ( securityKey != null )
		{
			String hashHexStr = DataUtil.bytesToHexString( digest );
			securityKey.sign( hashHexStr, new SecurityKey.SecurityKeyDataCallback()
				{
					@Override
					public void onDataReady( String hexStr )
					{
						callback.onECDSASignatureReady( STATUS_OK,
								DataUtil.hexStringToBytes(hexStr) );
					}

					@Override
					public void onDataNotAvailable(int errorType, int uxmSeverity)
					{
						LogUtils.e( TAG, "doSE_ECDSASign: sign fail, error=" + errorType );
						callback.onECDSASignatureReady( STATUS_CRYTO_ERROR, null );
					}
				} );
		}
		else
		{
			callback.onECDSASignatureReady( STATUS_CLIENT_NOT_READY, null );
		}

		return true;
	}

	/**
	 * Returns the uncompressed SEC1 encoding, 65 bytes for a 256-bit point: the 04 prefix followed
	 * by X and Y.
	 */
	@Override
	protected byte[] generatePublicKeyBytes()
	{
		if ( mPublicKey != null )
		{
			return mPublicKey.getQ().getEncoded( false );
		}
		else
		{
			return null;
		}
	}

	@Override
	public boolean isInit()
	{
		return mInit;
	}

	/**
	 * Zeroes the private bytes in place, clears the public hex and overwrites the native key state
	 * for mType through InitKeys. mPrivateKey, mPublicKey and mInit are left unchanged, so isInit
	 * and generatePublicKeyBytes still reflect the earlier key.
	 */
	public void reset()
	{
		Arrays.fill(mPrivateKeyByteArray, (byte) 0);
		mPublicKeyString = "";
		byte[] privateKey = DataUtil.hexStringToBytes("0000000000000000000000000000000000000000000000000000000000000000");
		byte[] publicKey = DataUtil.hexStringToBytes("0000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000");
		InitKeys(mType, privateKey, publicKey);
	}

	@Override
	protected String getTAG()
	{
		return TAG;
	}

	/**
	 * Loads AndroidKeyStore with no parameters and looks up the alias without a password.
	 * KeyStore.getKey returns null for an unknown alias, and an entry that is not a secret key
	 * fails the cast with ClassCastException.
	 */
	private static SecretKey getSecretKey(String alias) throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance( ANDROID_KEY_STORE );
		keyStore.load( null );
		Key key = keyStore.getKey( alias, null );
		return (SecretKey) key;
    }

	/**
	 * Decrypts the stored host key with the AndroidKeyStore secret under HOST_KEY_ALIAS and the
	 * container's IV, and returns the plaintext as hex, or null on any failure. With NoPadding the
	 * ciphertext must be a whole number of 16-byte blocks.
	 */
	private static String decryptHostKey( HostKeyContainer hostKeyContainer )
	{
		if ( ( hostKeyContainer.mCipher == null ) || ( hostKeyContainer.mIV == null ) )
		{
			LogUtils.e( TAG, "decryptHostKey HostKeyContainer invalid" );
			return null;
		}

	    try
	    {
	    	SecretKey key = getSecretKey( HOST_KEY_ALIAS );
	    	Cipher cipher = Cipher.getInstance( "AES/CBC/NoPadding" );
	    	cipher.init( Cipher.DECRYPT_MODE, key, new IvParameterSpec( DataUtil.hexStringToBytes( hostKeyContainer.mIV )));
	    	byte[] hostKeyBytes = cipher.doFinal( DataUtil.hexStringToBytes( hostKeyContainer.mCipher ) );
	    	if ( hostKeyBytes != null )
	    	{
	    		return DataUtil.bytesToHexString( hostKeyBytes );
	    	}
	    } catch ( Exception e )
	    {
	    	LogUtils.e( TAG, "decryptHostKey exception: " + e.toString() );
	    }

	    return null;
	}

	/**
	 * Encrypts the hex-decoded key material. No IV is supplied, so init has the cipher generate
	 * one; getIV reads it back and it is stored beside the ciphertext so that decryptHostKey can
	 * reverse the operation. Returns null on any exception.
	 */
	public static HostKeyContainer encryptHostKey( String hostKeysHexStr )
	{
	    try
	    {
	    	SecretKey key = getSecretKey( HOST_KEY_ALIAS );
	    	Cipher cipher = Cipher.getInstance( "AES/CBC/NoPadding" );
	    	cipher.init( Cipher.ENCRYPT_MODE, key );
	    	byte[] ivBytes = cipher.getIV();
	    	byte[] hostKeyCypherText = cipher.doFinal( DataUtil.hexStringToBytes( hostKeysHexStr ) );
	    	if ( hostKeyCypherText != null )
	    	{
	    		return new HostKeyContainer( DataUtil.bytesToHexString( ivBytes ),
	    									 DataUtil.bytesToHexString( hostKeyCypherText ) );
	    	}
	    } catch ( Exception e )
	    {
	    	LogUtils.e( TAG, "encryptHostKey exception: " + e.toString() );
	    }

	    return null;
	}

	/**
	 * Returns the cached host-key provider if one exists. Otherwise, when encryptedHostKeyInfo is
	 * null, it generates a new native key pair, encrypts it and hands the result to
	 * hostKeyCryptoProvider for storage. When a stored value is given, it decrypts it and rebuilds
	 * the provider from the recovered keys. Throws when the AndroidKeyStore key or
	 * hostKeyCryptoProvider is missing, or when decryption fails.
	 */
	public static NativeECCryptoProvider restoreHostKeyCryptoProvider( Context context,
													     			   KeyClientHostKeyCryptoProvider hostKeyCryptoProvider,
																	   String encryptedHostKeyInfo ) throws Exception
	{
		// A null info clears the cache first, so this call generates a new host key instead of
		// returning the cached one.
		if( encryptedHostKeyInfo == null )
		{
			mHostKeyECCryptoProvider = null;
		}

		if( mHostKeyECCryptoProvider != null )
		{
			return mHostKeyECCryptoProvider;
		}

	    SecretKey secretKey = getSecretKey( HOST_KEY_ALIAS );
	    if ( secretKey != null )
	    {
		    if ( hostKeyCryptoProvider != null )
		    {
			    if( encryptedHostKeyInfo == null )
				{
					LogUtils.d( TAG, "restoreHostKeyCryptoProvider: encryptedHostKeyInfo is null" );
					mHostKeyECCryptoProvider = new NativeECCryptoProvider( INSTANCE_TYPE_HOST_KEY );
					byte[] hostPrivateKey = mHostKeyECCryptoProvider.mPrivateKeyByteArray;
					String stringHostPrivateKey = DataUtil.bytesToHexString( hostPrivateKey );
					// Drops the first byte, two hex chars, of the public key, leaving X and Y.
					// With a 32-byte private key and a 65-byte public key the plaintext is 32 + 64
					// = 96 bytes, six AES blocks, as NoPadding requires.
					String stringHostPubKey = mHostKeyECCryptoProvider.mPublicKeyString.substring(2);
					HostKeyContainer hostKeyContainer = encryptHostKey( stringHostPrivateKey + stringHostPubKey );
					LogUtils.sd(TAG, "hostKeyCryptoProvider.setHostKeyInfo = " + hostKeyContainer.toString());
					hostKeyCryptoProvider.setHostKeyInfo( context, hostKeyContainer.toString() );
				}
				else
				{
					LogUtils.d( TAG, "restoreHostKeyCryptoProvider: encryptedHostKeyInfo exist" );
					HostKeyContainer hostKeyContainer = new HostKeyContainer( encryptedHostKeyInfo );
					String decryptedHostKeys = decryptHostKey( hostKeyContainer );
					if ( decryptedHostKeys != null )
					{
						// Reverses the layout written by the creation branch: hex chars 0 to 63
						// are the 32-byte private key, 64 to 191 are the 64 bytes of X and Y, and
						// prefixing 04 restores the 65-byte uncompressed encoding.
						String privateKey = decryptedHostKeys.substring(0, 64);
						String publicKey = "04" + decryptedHostKeys.substring(64, 192);
						LogUtils.d(TAG, "host key public: " + publicKey);
						mHostKeyECCryptoProvider = new NativeECCryptoProvider( INSTANCE_TYPE_HOST_KEY,
																			   privateKey,
																			   publicKey );
					} else
					{
						throw new Exception( "Invalid host keys" );
					}
				}
		    }
		    else
		    {
		    	throw new Exception( "hostKeyCryptoProvider is null" );
		    }
	    }
	    else
	    {
	    	throw new Exception( "No host secret key found" );
	    }

		return mHostKeyECCryptoProvider;
	}

	/**
	 * Static pass-through to native GetECCKeyPair, which needs no instance and no type.
	 */
	public static PrivateKeyHolder getECCKeyPair()
	{
		return GetECCKeyPair();
	}

	/**
	 * These are implemented in native-crypto-lib, which the static block loads; every instance
	 * method with a type parameter is passed mType by this class.
	 */
	public native PrivateKeyHolder InitPrivateKey(int type);
	public native void InitKeys(int type, byte[] privateKey, byte[] publicKey);
	public native SignatureHolder ECDSAsign(int type, byte[] data);
	public native boolean ECDSAVerifyOther(int type, byte[] data, byte[] signature, byte[] publicKey);
	public native AgreementHolder ECDHGetSelfAgreement(int type, byte[] publicKey);
	public native FullSecretHolder ECDHGetSelfAgreementFull(int type, byte[] publicKey);
	public native AgreementHolder ECDHGetAgreement(byte[] publicKey);
	public native PublicKeyHolder GetPublicKey(int type);
	public static native PrivateKeyHolder GetECCKeyPair();

	@Override
	public String getName()
	{
		return "NativeECCryptoProvider-secp256k1";
	}

	/**
	 * Runs once at class load, before any native method can be called. Inserting the BouncyCastle
	 * provider at position 1 gives it first priority in algorithm lookups.
	 */
	static
	{
		System.loadLibrary("native-crypto-lib");

		Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

	// test key pair placeholders
	public byte[] test_priv_bytes = new byte[32];

	public byte[] test_pub_bytes = new byte[33];

	/**
	 * Delegates unchanged to the superclass.
	 */
	@Override
	public void processCryptoData( String msg, Bundle bundle, ECCryptoCallback callback )
	{
		super.processCryptoData( msg, bundle, callback );
	}
}

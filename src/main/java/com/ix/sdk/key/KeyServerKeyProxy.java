/*
 * Binds an account to a remote key server and protects or recovers its account key through the
 * KeyServerProxy obtained at construction. bindAndProtect checks the local host key pair and gets
 * a signature and timestamp, from the bind info or else from the license service. performOobe then
 * opens a session, protects the channel, creates the session and encrypts the account key. reBind
 * instead restores a session with a fresh ephemeral EC key pair, stores the returned host key and
 * decrypts the saved key tuple, while login only protects the channel and decrypts. Results reach
 * callers through the bind or login callbacks, some posted on the executor, with server errors
 * reported as their code plus 6000, and server detach events fan out to registered listeners.
 */
package com.ix.sdk.key;

import android.os.Bundle;
import android.text.TextUtils;

import com.ix.r2.ruby.keyclient.KeyClientManager;
import com.ix.r2.ruby.keyclient.KeyServerProxyHelper;
import com.ix.r2.ruby.keyclient.interfaces.ECCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.KeyClientHostKeyCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.KeyServerProxy;
import com.ix.r2.ruby.keyclient.security.impl.NativeECCryptoProvider;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.r2.ruby.keyclient.util.LogUtils;

import com.ix.sdk.license.LicenseApi;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;

import keyproxy.KeyProxy;
import util.Logger2;

import org.spongycastle.jce.interfaces.ECPrivateKey;
import org.spongycastle.jce.interfaces.ECPublicKey;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class KeyServerKeyProxy extends BaseKeyProxy {

	/**
	 * Key server address; set as the extra of each SerializedKeyProxy2 built here and put in the
	 * attach bundle. login refuses to run when it is null.
	 */
	private String keyServerUrl;
	/**
	 * Records whether detachCallback is currently registered with serverProxy, so repeated
	 * register or unregister calls are ignored rather than doubled.
	 */
	private boolean detachRegistered = false;
	private LicenseApi licenseClient;

	static {
		// Puts the SpongyCastle provider first in the JCA provider list, once per class load, so
		// the "SC" KeyPairGenerator lookup in performReOobe can be satisfied.
		Security.insertProviderAt(new org.spongycastle.jce.provider.BouncyCastleProvider(), 1);
	}

	protected KeyServerKeyProxy(String keyServerUrl, boolean registerDetachCallback) {
		Logger2.debugFormat("KeyServerKeyProxy", "KeyServerProxy(): bRegisterDetachCallback = %b", registerDetachCallback);
		this.keyServerUrl = keyServerUrl;
		// serverProxy must be set before registerDetachCallback runs, because that method returns
		// silently when serverProxy is null.
		this.serverProxy = KeyServerProxyHelper.getKeyServerProxy(false);

		// Forwards a server-side detach to each listener in detachCallbacks. Iterating a copy
		// keeps a listener that adds or removes listeners during onDetached from changing the list
		// being iterated.
		detachCallback = new KeyServerProxy.DetachCallback() {
			@Override
			public void onDetached() {
				Logger2.debug("KeyServerKeyProxy", "KeyServerProxy: notify onDetached: callback list size = " + detachCallbacks.size());
				ArrayList<KeyProxy.DetachListener> snapshot = new ArrayList<KeyProxy.DetachListener>();
				snapshot.addAll(KeyServerKeyProxy.this.detachCallbacks);
				for (KeyProxy.DetachListener callback : snapshot) {
					Logger2.debug("KeyServerKeyProxy", "KeyServerProxy: notify onDetached: " + callback.toString());
					callback.onDetached();
				}
			}
		};

		// With false, the caller must call registerDetachCallback later or no detach events are
		// forwarded.
		if (registerDetachCallback) {
			registerDetachCallback();
		}
		// Used by bindAndProtect and reBind to fetch a signature and timestamp when the bind info
		// lacks them.
		licenseClient = new LicenseApi();
		licenseClient.setServerUrl("https://api.license-host.example/api/");
	}

	/**
	 * Runs in a fixed order: initSession, setupChannelProtection with the host private key, then
	 * createSession with the public key, signature and timestamp. Only after the session is
	 * created is bind success posted and the account key encrypted, so bind and protect results
	 * arrive as two separate callbacks. The inInitSession bundle, holding just the account, is
	 * reused as the encrypt input.
	 */
	private void performOobe(final String accountName,
							 final byte[] hostKeyPrivate,
							 final String hostKeyPublic,
							 final String signature,
							 final long timestamp,
							 final KeyProxy.BindResultCallback callback) {
		// 1, init session
		final Bundle inInitSession = new Bundle();
		inInitSession.putString("INPUT_EMAIL_ACCOUNT", accountName);
		serverProxy.initSession(accountName, inInitSession);

		// 2, setup channel
		Bundle inInitChannel = new Bundle();
		inInitChannel.putByteArray("INIT_INPUT_HOST_KEY_PRIVATE", hostKeyPrivate);
		serverProxy.setupChannelProtection(inInitChannel);

		// 3, create session
		Bundle inCreateSession = new Bundle();
		inCreateSession.putString("INPUT_EMAIL_ACCOUNT", accountName);
		inCreateSession.putString("INIT_INPUT_HOST_KEY_PUBLIC", hostKeyPublic);
		inCreateSession.putByteArray("INIT_INPUT_HOST_KEY_PRIVATE", hostKeyPrivate);
		inCreateSession.putString("INIT_INPUT_SIGNATURE", signature);
		inCreateSession.putLong("INIT_INPUT_TIMESTAMP", timestamp);
		serverProxy.createSession(inCreateSession, new KeyServerProxy.SessionCreateCallback() {
			@Override
			public void onSessionCreateFail(KeyServerProxy.Error error) {
				Logger2.error("KeyServerKeyProxy", "performKeyServerOOBE [createSession] error: " + error);
				// A missing signature or timestamp maps to 2004 or 2005, matching the
				// license-token codes used in bindAndProtect; any other error is offset by 6000,
				// so an error code of 5 reaches the caller as 6005.
				if (error == KeyServerProxy.Error.NO_SERVICE_SIGNATURE) {
					if (callback != null) {
						callback.onBindFail(2004); // no license token
					}
				} else if (error == KeyServerProxy.Error.NO_SERVICE_SIGNATURE_TIMESTAMP) {
					if (callback != null) {
						callback.onBindFail(2005); // no license token timestamp
					}
				} else {
					if (callback != null) {
						callback.onBindFail(error.getError() + 6000);
					}
				}
			}

			@Override
			public void onSessionCreated() {
				Logger2.debug("KeyServerKeyProxy", "performKeyServerOOBE [createSession] done");
				// Bind success on this path carries an empty SerializedKeyProxy; only the second
				// proxy carries data: type KEY_SERVER, the alias and the server URL.
				final SerializedKeyProxy serializedKeyProxy = new SerializedKeyProxy.Builder().build();
				final SerializedKeyProxy2 serializedKeyProxy2 = new SerializedKeyProxy2.SerializedKeyProxyBuilder()
						.setType(KeyProxy.KeyProxyType.KEY_SERVER)
						.setAlias("KeyServer")
						.setExtra(keyServerUrl)
						.build();
				// Posted on the executor rather than called inline, and encrypt is started without
				// waiting for this task.
				executor.execute(new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							callback.onBindSuccess(serializedKeyProxy, serializedKeyProxy2);
						}
					}
				});

				// 4, encrypt
				serverProxy.encrypt(inInitSession, new KeyServerProxy.EncryptCallback() {
					@Override
					public void onEncryptDone(Bundle out) {
						Logger2.debug("KeyServerKeyProxy", "performKeyServerOOBE [encrypt] done");
						// The returned public key and tuple become the AccountKeyInfo that reBind
						// and login later cast back from ProtectedAppData; the tuple is what they
						// send to decrypt.
						String accountKeyPublic = out.getString("OUTPUT_OOBE_ACCOUNT_KEY_PUBLIC");
						String accountKeyTuple = out.getString("OUTPUT_OOBE_ACCOUNT_KEY_TUPLE");
						final KeyProxy.ProtectedAppData protectedAppData = new AccountKeyInfo.AccountKeyInfoBuilder()
								.setAccountKeyPublic(accountKeyPublic)
								.setKeyTuple(accountKeyTuple)
								.build();
						executor.execute(new Runnable() {
							@Override
							public void run() {
								if (callback != null) {
									callback.onProtectSuccess(protectedAppData);
								}
							}
						});
					}

					@Override
					public void onEncryptFail(KeyServerProxy.Error error) {
						Logger2.error("KeyServerKeyProxy", "performKeyServerOOBE [encrypt] error: " + error);
						if (callback != null) {
							callback.onProtectFail(error.getError() + 6000);
						}
					}
				});
			}
		});
	}

	/**
	 * Sends the signature, the timestamp as a decimal string and a fresh ephemeral EC key pair;
	 * the server returns the host key pair, which is checked, stored natively, and then used to
	 * protect the channel and decrypt the saved tuple.
	 */
	private void performReOobe(final String accountName,
							   final String signature,
							   final long timestamp,
							   final KeyProxy.ProtectedAppData protectedAppData,
							   final KeyProxy.BindResultCallback callback) {
		// 1, restore session
		Bundle inRestoreSession = new Bundle();
		inRestoreSession.putString("INPUT_EMAIL_ACCOUNT", accountName);
		inRestoreSession.putString("INIT_INPUT_SIGNATURE", signature);
		inRestoreSession.putString("INIT_INPUT_TIMESTAMP", Long.toString(timestamp));
		try {
			// Pair generated on secp256k1 through SpongyCastle ("SC"); any failure here ends the
			// call with onBindFail(-2) before the server is contacted.
			KeyPairGenerator generator = KeyPairGenerator.getInstance("ECDH", "SC");
			generator.initialize(new ECGenParameterSpec("secp256k1"), new SecureRandom());
			KeyPair ephemeralKeyPair = generator.generateKeyPair();
			// The private scalar comes from BigInteger.toByteArray, which can give 33 bytes with a
			// leading zero; the public point is encoded uncompressed, and both are then
			// hex-encoded.
			byte[] ephemeralPrivateKey = ((ECPrivateKey)ephemeralKeyPair.getPrivate()).getD().toByteArray();
			String ephemeralPublicKey = DataUtil.bytesToHexString(((ECPublicKey)ephemeralKeyPair.getPublic()).getQ().getEncoded(false));
			Logger2.debug("KeyServerKeyProxy", "performKeyServerReOOBE ephemeralPublicKey=" + ephemeralPublicKey);
			inRestoreSession.putString("INIT_INPUT_EPHEMERAL_PRIVATE_KEY", DataUtil.bytesToHexString(ephemeralPrivateKey));
			inRestoreSession.putString("INIT_INPUT_EPHEMERAL_PUBLIC_KEY", ephemeralPublicKey);
		} catch (Exception e) {
			Logger2.error("KeyServerKeyProxy", "reBind, generate ephemeral key pair exception: " + e.toString());
			if (callback != null) {
				callback.onBindFail(-2);
			}
			return;
		}

		serverProxy.restoreSession(inRestoreSession, new KeyServerProxy.SessionRestoreCallback() {
			@Override
			public void onSessionRestoreFail(KeyServerProxy.Error error) {
				Logger2.error("KeyServerKeyProxy", "reBind onSessionRestoreFail");
				if (callback != null) {
					callback.onBindFail(error.getError() + 6000);
				}
			}

			@Override
			public void onSessionRestored(Bundle out) {
				Logger2.debug("KeyServerKeyProxy", "reBind [onSessionRestored] done");
				byte[] restoredHostKeyPrivateKey = out.getByteArray("OUTPUT_RESTORE_SESSION_HOST_KEY_PRIVATE");
				String restoredHostKeyPublicKey = out.getString("OUTPUT_RESTORE_SESSION_HOST_KEY_PUBLIC");

				// An empty hex form of the restored private key fails the bind with code 6005, the
				// same code used when the restored pair fails testKeyPair.
				if (TextUtils.isEmpty(DataUtil.bytesToHexString(restoredHostKeyPrivateKey))) {
					if (callback != null) {
						callback.onBindFail(6005);
					}
					return;
				}

				//test key pair
				boolean result = DataUtil.testKeyPair(
						DataUtil.hexStringToSignPaddingBytes(DataUtil.bytesToHexString(restoredHostKeyPrivateKey)),
						DataUtil.hexStringToBytes(restoredHostKeyPublicKey)
				);
				if (!result) {
					Logger2.error("KeyServerKeyProxy", "reBind [onSessionRestored] key pair invalid");
					if (callback != null) {
						callback.onBindFail(6005);
					}
					return;
				}

				// 2, encrypt native host key
				String hostKeyPayload = "";
				// A 33-byte private key has its first byte dropped, keeping bytes 1 to 32 (32
				// bytes, 64 hex characters); any other length is hex-encoded unchanged.
				if (restoredHostKeyPrivateKey.length == 33) {
					LogUtils.e("KeyServerKeyProxy", "restoredHostKeyPrivateKey, key length=" + restoredHostKeyPrivateKey.length);
					byte temp[] = Arrays.copyOfRange(restoredHostKeyPrivateKey, 1, 33);
					hostKeyPayload = DataUtil.bytesToHexString(temp);
				}else {
					hostKeyPayload = DataUtil.bytesToHexString(restoredHostKeyPrivateKey);
				}

				// The payload is the private hex followed by the public key hex minus its first
				// two characters (one byte); for a 32-byte private key and a 65-byte public key
				// that is 64 + 128 = 192 characters.
				hostKeyPayload = hostKeyPayload + restoredHostKeyPublicKey.substring(2);
				// The natively encrypted host key is stored through the key client's
				// HostKeyCryptoProvider; without a provider nothing is stored and the bind fails
				// with code 3.
				NativeECCryptoProvider.HostKeyContainer container = NativeECCryptoProvider.encryptHostKey(hostKeyPayload);
				KeyClientHostKeyCryptoProvider provider =
						KeyClientManager.getKeyClientInstance().getHostKeyCryptoProvider();
				if (provider != null) {
					provider.setHostKeyInfo(context, container.toString());
					final SerializedKeyProxy serializedKeyProxy = new SerializedKeyProxy.Builder()
							.setKeyBytes(restoredHostKeyPrivateKey)
							.setSecret(restoredHostKeyPublicKey)
							.build();
					final SerializedKeyProxy2 serializedKeyProxy2 = new SerializedKeyProxy2.SerializedKeyProxyBuilder()
							.setType(KeyProxy.KeyProxyType.KEY_SERVER)
							.setAlias("KeyServer")
							.setExtra(keyServerUrl)
							.build();
					// Unlike performOobe, bind success is delivered inline inside
					// onSessionRestored rather than through the executor, and it carries the
					// restored private key bytes and public key.
					if (callback != null) {
						callback.onBindSuccess(serializedKeyProxy, serializedKeyProxy2);
					}

					// 3, setup channel
					Bundle inInitChannel = new Bundle();
					inInitChannel.putByteArray("INIT_INPUT_HOST_KEY_PRIVATE", restoredHostKeyPrivateKey);
					serverProxy.setupChannelProtection(inInitChannel);

					// 4, decrypt
					final String tuple = ((AccountKeyInfo)protectedAppData).getKeyTuple();
					Bundle inDecrypt = new Bundle();
					inDecrypt.putString("INPUT_EMAIL_ACCOUNT", accountName);
					inDecrypt.putString("INPUT_ENC_ACCOUNT_KEY_TUPLE", tuple);
					serverProxy.decrypt(inDecrypt, new KeyServerProxy.DecryptCallback() {
						@Override
						public void onDecryptDone(Bundle out) {
							Logger2.debug("KeyServerKeyProxy", "reBind [decrypt] done");
							String accountKeyPublic = out.getString("OUTPUT_OOBE_ACCOUNT_KEY_PUBLIC");
							final AccountKeyInfo mProtectedAppData = new AccountKeyInfo.AccountKeyInfoBuilder()
									.setAccountKeyPublic(accountKeyPublic)
									.setKeyTuple(tuple)
									.build();
							executor.execute(new Runnable() {
								@Override
								public void run() {
									if (callback != null) {
										callback.onProtectSuccess(mProtectedAppData);
									}
								}
							});
						}

						@Override
						public void onDecryptFail(KeyServerProxy.Error error) {
							Logger2.error("KeyServerKeyProxy", "reBind [decrypt] error: " + error);
							if (callback != null) {
								callback.onProtectFail(error.getError() + 6000);
							}
						}
					});
				} else {
					LogUtils.e("KeyServerKeyProxy", "performReOOBE [restoreSession] HostKeyCryptoProvider null");
					if (callback != null) {
						callback.onBindFail(3);
					}
				}
			}
		});
	}

	/**
	 * Checks in order that the proxy is attached, then the account name, the host key pair and the
	 * signature data, failing fast with a code at the first miss. info must be a
	 * SerializedKeyProxy: its name is the account, and its id and timestamp are the signature and
	 * its time.
	 */
	@Override
	public void bindAndProtect(KeyProxy.BindInfo info, final KeyProxy.BindResultCallback callback) {
		if (!isAttached()) {
			Logger2.error("KeyServerKeyProxy", "bindAndProtect not attached");
			if (callback != null) {
				callback.onBindFail(1003); //not attached
			}
			return;
		}

		SerializedKeyProxy bindInfo = (SerializedKeyProxy) info;

		String accountName = bindInfo.getName();
		if (accountName == null) {
			Logger2.error("KeyServerKeyProxy", "bindAndProtect no account info");
			if (callback != null) {
				callback.onBindFail(2001); //invalid 'accountKey'
			}
			return;
		}
		KeyClientHostKeyCryptoProvider provider = (KeyClientHostKeyCryptoProvider) KeyProxyManager.getInstance().getHostKeyCryptoProvider();
		String hostKeyPublicKey = null;
		byte[] nativeHostKeyPrivateKey = null;
		if (provider != null) {
			// The EC provider is requested with a null context here, while login passes context;
			// it must be a NativeECCryptoProvider for the private-key cast below.
			ECCryptoProvider mECCryptoProvider = provider.getECCryptoProvider(null);
			if (mECCryptoProvider != null) {
				hostKeyPublicKey = mECCryptoProvider.getPublicKey();
				nativeHostKeyPrivateKey = ((NativeECCryptoProvider)mECCryptoProvider).getPrivateByteArray();
			} else {
				Logger2.error("KeyServerKeyProxy", "bindAndProtect, ECCryptoProvider null");
			}
		} else {
			Logger2.error("KeyServerKeyProxy", "bindAndProtect, HostKeyCryptoProviderHook null");
		}
		if (hostKeyPublicKey == null || nativeHostKeyPrivateKey == null) {
			Logger2.error("KeyServerKeyProxy", "onBindInfoRequest, hostKeyPublicKey null");
			if (callback != null) {
				callback.onBindFail(2); //invalid 'key pair'
			}
			return;
		}

		// The private key is round-tripped through hex with hexStringToSignPaddingBytes; these
		// converted bytes, not the raw native ones, are tested and passed on to performOobe.
		byte[] hostKeyPrivate = DataUtil.hexStringToSignPaddingBytes(DataUtil.bytesToHexString(nativeHostKeyPrivateKey));
		// test key pair
		boolean result = DataUtil.testKeyPair(hostKeyPrivate, DataUtil.hexStringToBytes(hostKeyPublicKey));
		if (!result) {
			Logger2.error("KeyServerKeyProxy", "bindAndProtect key pair invalid");
			if (callback != null) {
				callback.onBindFail(2); //invalid 'key pair'
			}
			return;
		}

		String mSignature = bindInfo.getId();
		long mTimestamp = bindInfo.getTimestamp();
		// A null id or a zero timestamp counts as no signature; the stored license token is then
		// exchanged through the license service, and performOobe runs from its callback instead of
		// here.
		if (mSignature == null || mTimestamp == 0) {
			Logger2.error("KeyServerKeyProxy", "bindAndProtect no signature info@bindInfo");
			String licenseToken = KeyProxyManager.getInstance().getHostKeyInfo2();
			if (licenseToken == null) {
				Logger2.error("KeyServerKeyProxy", "bindAndProtect no license token");
				if (callback != null) {
					callback.onBindFail(2004); //no license token
				}
				return;
			}
			final String mHostKeyPublicKey = hostKeyPublicKey;
			licenseClient.getLicenseData(licenseToken, accountName, new LicenseApi.LicenseCallback() {
				@Override
				public void onSucceeded(Object licenseData) {
					LicenseApi.LicenseData mLicenseData = (LicenseApi.LicenseData)licenseData;
					String signature = mLicenseData.getOriginalLicenseBody().getSignature();
					long ms = mLicenseData.getOriginalLicenseBody().getTimestamp();
					performOobe(accountName, hostKeyPrivate, mHostKeyPublicKey, signature, ms, callback);
				}

				@Override
				public void onFailed(String message) {
					Logger2.error("KeyServerKeyProxy", "bindAndProtect getLicenseData failed, message = " + message);
					if (callback != null) {
						callback.onBindFail(2004); //no license token
					}
				}
			});
			return;
		}

		performOobe(accountName, hostKeyPrivate, hostKeyPublicKey, mSignature, mTimestamp, callback);
	}

	/**
	 * Same entry checks and signature fallback as bindAndProtect, minus the local host-key check,
	 * since the host key comes back from the server in performReOobe. protectedAppData is passed
	 * through untouched and must be an AccountKeyInfo there.
	 */
	@Override
	public void reBind(KeyProxy.BindInfo info, KeyProxy.ProtectedAppData protectedAppData, final KeyProxy.BindResultCallback callback) {
		if (!isAttached()) {
			Logger2.error("KeyServerKeyProxy", "reBind not attached");
			if (callback != null) {
				callback.onBindFail(1003);
			}
			return;
		}

		SerializedKeyProxy bindInfo = (SerializedKeyProxy) info;
		String accountName = bindInfo.getName();
		if (accountName == null) {
			Logger2.error("KeyServerKeyProxy", "reBind no account info");
			if (callback != null) {
				callback.onBindFail(2001);
			}
			return;
		}

		String mSignature = bindInfo.getId();
		long mTimestamp = bindInfo.getTimestamp();
		if (mSignature == null || mTimestamp == 0) {
			Logger2.error("KeyServerKeyProxy", "reBind no signature info or timestamp");
			String licenseToken = KeyProxyManager.getInstance().getHostKeyInfo2();
			if (licenseToken == null) {
				Logger2.error("KeyServerKeyProxy", "reBind no license token");
				if (callback != null) {
					callback.onBindFail(2004); //no license token
				}
				return;
			}
			final KeyProxy.ProtectedAppData mProtectedAppData = protectedAppData;
			licenseClient.getLicenseData(licenseToken, accountName, new LicenseApi.LicenseCallback() {
				@Override
				public void onSucceeded(Object data) {
					Logger2.debug("KeyServerKeyProxy", "reBind getLicenseData");
					LicenseApi.LicenseData mLicenseData = (LicenseApi.LicenseData)data;
					String signature = mLicenseData.getOriginalLicenseBody().getSignature();
					long timestamp = mLicenseData.getOriginalLicenseBody().getTimestamp();
					performReOobe(accountName, signature, timestamp, mProtectedAppData, callback);
				}

				@Override
				public void onFailed(String message) {
					Logger2.error("KeyServerKeyProxy", "reBind getLicenseData failed, message = " + message);
					if (callback != null) {
						callback.onBindFail(2004); //no license token
					}
				}
			});
			return;
		}

		performReOobe(accountName, mSignature, mTimestamp, protectedAppData, callback);
	}

	/**
	 * A null server URL or null protectedAppData throws instead of reporting a failure code, and
	 * both checks run before the attach check. After checking the local host key pair it protects
	 * the channel and decrypts the stored tuple; decrypt success is the only login success signal,
	 * and its output is ignored.
	 */
	@Override
	public void login(KeyProxy.ProtectedAppData protectedAppData, final KeyProxy.LoginResultCallback callback) {
		if (keyServerUrl == null) {
			throw new RuntimeException("login, mKeyServerURL is null");
		}

		if (protectedAppData == null) {
			throw new RuntimeException("login, protectedAppData is null");
		}

		if (!isAttached()) {
			Logger2.error("KeyServerKeyProxy", "login not attached");
			if (callback != null) {
				callback.onLoginFail(1003);
			}
			return;
		}

		Bundle inAttachBundle = new Bundle();
		inAttachBundle.putString("ATTACH_INPUT_KEY_SERVER_ADDRESS", keyServerUrl);
		KeyClientHostKeyCryptoProvider provider = (KeyClientHostKeyCryptoProvider) KeyProxyManager.getInstance().getHostKeyCryptoProvider();
		String hostKeyPublicKey = null;
		byte[] nativeHostKeyPrivateKey = null;
		if (provider != null) {
			ECCryptoProvider mECCryptoProvider = provider.getECCryptoProvider(context);
			if (mECCryptoProvider != null) {
				hostKeyPublicKey = mECCryptoProvider.getPublicKey();
				nativeHostKeyPrivateKey = ((NativeECCryptoProvider)mECCryptoProvider).getPrivateByteArray();
			} else {
				Logger2.error("KeyServerKeyProxy", "login, ECCryptoProvider null");
			}
		} else {
			Logger2.error("KeyServerKeyProxy", "login, HostKeyCryptoProviderHook null");
		}
		// Only the private key is checked for null here; a failed pair test reports 3, not the 2
		// used for a missing key.
		if (nativeHostKeyPrivateKey == null) {
			Logger2.error("KeyServerKeyProxy", "login, nativeHostKeyPrivateKey null");
			if (callback != null) {
				callback.onLoginFail(2); //invalid 'key pair'
			}
			return;
		}

		final byte[] hostKeyPrivate = DataUtil.hexStringToSignPaddingBytes(DataUtil.bytesToHexString(nativeHostKeyPrivateKey));
		boolean result = DataUtil.testKeyPair(hostKeyPrivate, DataUtil.hexStringToBytes(hostKeyPublicKey));
		if (!result) {
			Logger2.error("KeyServerKeyProxy", "login, key pair invalid");
			if (callback != null) {
				callback.onLoginFail(3); //invalid 'key pair'
			}
			return;
		}

		Bundle inInitChannel = new Bundle();
		inInitChannel.putByteArray("INIT_INPUT_HOST_KEY_PRIVATE", hostKeyPrivate);
		serverProxy.setupChannelProtection(inInitChannel);

		Bundle inDecrypt = new Bundle();
		// The account is taken from KeyProxyManager rather than from protectedAppData.
		inDecrypt.putString("INPUT_EMAIL_ACCOUNT", KeyProxyManager.getInstance().getAccount());
		inDecrypt.putString("INPUT_ENC_ACCOUNT_KEY_TUPLE", ((AccountKeyInfo)protectedAppData).getKeyTuple());
		serverProxy.decrypt(inDecrypt, new KeyServerProxy.DecryptCallback() {
			@Override
			public void onDecryptDone(Bundle out) {
				Logger2.debug("KeyServerKeyProxy", "login [decrypt] onDecryptDone");
				if (callback != null) {
					callback.onLoginSuccess();
				}
			}

			@Override
			public void onDecryptFail(KeyServerProxy.Error error) {
				Logger2.error("KeyServerKeyProxy", "launch [decrypt] error: " + error);
				// A failed decrypt detaches from the server before onLoginFail receives the error
				// code plus 6000.
				serverProxy.detach();
				if (callback != null) {
					callback.onLoginFail(error.getError() + 6000);
				}
			}
		});
	}

	@Override
	public ECCryptoProvider getECCryptoProvider() {
		// Delegates to the server proxy; logs and returns null when no proxy was obtained at
		// construction.
		if (serverProxy != null) {
			return serverProxy.getECCryptoProvider();
		} else {
			Logger2.error("KeyServerKeyProxy", "getECCryptoProvider, keyServerProxyInstance is null");
			return null;
		}
	}

	@Override
	public KeyProxy.KeyProxyType getType() {
		return KeyProxy.KeyProxyType.KEY_SERVER;
	}

	@Override
	public String getName() {
		return "KeyServer";
	}

	@Override
	public Bundle buildAttachBundle() {
		Bundle inAttachBundle = new Bundle();
		String serverUrl = keyServerUrl;
		if (serverUrl != null) {
			inAttachBundle.putString("ATTACH_INPUT_KEY_SERVER_ADDRESS", serverUrl);
		}
		String account = KeyProxyManager.getInstance().getAccount();
		if (account != null) {
			inAttachBundle.putString("INPUT_EMAIL_ACCOUNT", account);
		}
		return inAttachBundle;
	}

	public String getKeyServerUrl() {
		return keyServerUrl;
	}

	/**
	 * Returns the same field as getKeyServerUrl.
	 */
	public String getKeyServerAddress() {
		return keyServerUrl;
	}

	/**
	 * Registers detachCallback with the server at most once, and returns silently when no server
	 * proxy or callback exists. The flag is set before the server call.
	 */
	public void registerDetachCallback() {
		Logger2.debug("KeyServerKeyProxy", "registerDetachCallback()");
		if (serverProxy == null) {
			return;
		}

		if (detachCallback == null) {
			return;
		}

		if (detachRegistered) {
			Logger2.warn("KeyServerKeyProxy", "registerDetachCallback: already register");
			return;
		}

		detachRegistered = true;
		serverProxy.registerDetachCallback(detachCallback);
	}

	/**
	 * Mirrors registerDetachCallback and is a no-op unless a registration is recorded.
	 */
	public void unregisterDetachCallback() {
		Logger2.debug("KeyServerKeyProxy", "unRegisterDetachCallback()");
		if (serverProxy == null) {
			return;
		}

		if (detachCallback == null) {
			return;
		}

		if (!detachRegistered) {
			Logger2.warn("KeyServerKeyProxy", "unRegisterDetachCallback: no register before");
			return;
		}

		// Clearing the flag lets a later registerDetachCallback register again.
		detachRegistered = false;
		serverProxy.unRegisterDetachCallback(detachCallback);
	}
}

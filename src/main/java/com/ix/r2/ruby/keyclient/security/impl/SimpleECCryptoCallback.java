/*
 * Implements every ECCryptoCallback method with an empty body, so a caller can subclass it and
 * override only the results it needs while the others are ignored.
 */
package com.ix.r2.ruby.keyclient.security.impl;

import com.ix.r2.ruby.keyclient.interfaces.ECCryptoCallback;

public class SimpleECCryptoCallback implements ECCryptoCallback
{

	@Override
	public void onECDHSharedSecretReady( int errorCode, byte[] ecPublicKey, byte[] sharedSecret )
	{
		
	}

	@Override
	public void onECDSASignatureReady( int errorCode, byte[] signature )
	{

	}

	@Override
	public void onECDSAVerify( int errorCode, boolean bIsValid )
	{
		
	}

	@Override
	public void onPublicKeyReady( int errorCode, byte[] publicKey )
	{
		
	}

}

/*
 * Holds a cloned copy of a signature and returns that stored array from getSignature.
 */
package com.ix.r2.ruby.keyclient.security;

public class SignatureHolder {
	private byte[] signature = new byte[64];
	
	public SignatureHolder(byte[] signature)
	{
		this.signature = signature.clone();
	}
	
	public byte[] getSignature()
	{
		return signature;
	}
}

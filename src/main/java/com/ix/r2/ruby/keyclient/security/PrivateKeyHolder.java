/*
 * Holds cloned copies of a private and a public key; both getters return the stored arrays
 * directly, so the public key's length is whatever the input had.
 */
package com.ix.r2.ruby.keyclient.security;

public class PrivateKeyHolder
{
    private byte[] privateKey = new byte[32];
    private byte[] publicKey;
    
    public PrivateKeyHolder(byte[] privateKey, byte[] publicKey)
    {
        this.privateKey = privateKey.clone();
        this.publicKey = new byte[65];
        this.publicKey = publicKey.clone();
    }
    
    public byte[] getPrivateBytes()
    {
        return privateKey;
    }
    
    public byte[] getPublicBytes()
    {
        return publicKey;
    }
    
    
}

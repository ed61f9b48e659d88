/*
 * Holds a cloned copy of a public key; getBytes returns that stored array, sized like the input.
 */
package com.ix.r2.ruby.keyclient.security;

public class PublicKeyHolder
{
    private byte[] keys = new byte[65];
    
    public PublicKeyHolder(byte[] keys)
    {
        this.keys = keys.clone();
    }
    
    public byte[] getBytes()
    {
        return keys;
    }
    
    
}

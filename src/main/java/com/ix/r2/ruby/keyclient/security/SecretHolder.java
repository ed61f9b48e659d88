/*
 * Holds a cloned copy of a shared secret; getSecret returns that stored array, sized like the
 * input.
 */
package com.ix.r2.ruby.keyclient.security;

public class SecretHolder
{
    private byte[] secret = new byte[32];
    
    public SecretHolder(byte[] secret)
    {
        this.secret = secret.clone();
    }
    
    public byte[] getSecret()
    {
        return secret;
    }
}

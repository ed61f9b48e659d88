/*
 * Holds a cloned copy of a secret; getSecret returns that stored array, not a new copy.
 */
package com.ix.r2.ruby.keyclient.security;

public class FullSecretHolder
{
    private byte[] secret = new byte[64];
    
    public FullSecretHolder(byte[] secret)
    {
        this.secret = secret.clone();
    }
    
    public byte[] getSecret()
    {
        return secret;
    }
}

/*
 * Pairs a received ephemeral public key with the SecretHolder for the shared secret; the getters
 * return the stored references themselves, not copies.
 */
package com.ix.r2.ruby.keyclient.security;

public class AgreementHolder
{
    private byte[] empheralPublicKey = new byte[65];
    private SecretHolder secretHolder;

    /**
     * @param empheralPublicKey the received public key, can be null
     * @param secretHolder this is the shared secret
     */
    public AgreementHolder(byte[] empheralPublicKey, SecretHolder secretHolder)
    {
        // A null key keeps the default 65-byte array; any other key is cloned and takes the
        // input's length.
        if (empheralPublicKey != null)
            this.empheralPublicKey = empheralPublicKey.clone();
        
        this.secretHolder = secretHolder;
    }
    
    public byte[] getEmpheralPublicKey()
    {
        return empheralPublicKey;
    }
    
    public SecretHolder getSecretHolder()
    {
        return secretHolder;
    }

    public void setEmpheralPublicKey(byte[] empheralPublicKey)
    {
        // Unlike the constructor, this stores the caller's array without cloning and accepts null.
        this.empheralPublicKey = empheralPublicKey;
    }

    public void setSecretHolder(SecretHolder secretHolder)
    {
        this.secretHolder = secretHolder;
    }
}

package com.ix.r2.ruby.keyclient.impl;

/** Builds an account key the way the key clients do after a login (the constructors are package-private). */
public final class DummyCryptoProviderAccess {
    private DummyCryptoProviderAccess() {
    }

    public static DummyCryptoProvider of(byte[] privateKey, String publicKey) {
        return new DummyCryptoProvider(privateKey, publicKey);
    }
}

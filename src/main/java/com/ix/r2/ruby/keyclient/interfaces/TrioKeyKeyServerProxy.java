/*
 * Adds a query for the user public key, answered through a SecurityKey data callback.
 */
package com.ix.r2.ruby.keyclient.interfaces;

public interface TrioKeyKeyServerProxy extends KeyServerProxy {
    public void getUserPublicKey(SecurityKey.SecurityKeyDataCallback cb);
}

/*
 * Gets an ECCryptoProvider for a Context, and restates HostKeyInfoProvider's getter and setter for
 * host-key info as a String per Context.
 */
package com.ix.r2.ruby.keyclient.interfaces;

import android.content.Context;

import keyproxy.HostKeyInfoProvider;

public interface KeyClientHostKeyCryptoProvider extends HostKeyInfoProvider {
    ECCryptoProvider getECCryptoProvider(Context context);
    @Override
    String getHostKeyInfo(Context context);
    @Override
    void setHostKeyInfo(Context context, String uuid);
}

/*
 * Third step of the bind-info chain. It stores the service public key, then either reports success
 * or asks for the host public key, depending on the SE state. parent.parent is the
 * BindInfoStateCallback that owns the bundle and the result callback.
 */
package com.ix.r2.ruby.keyclient.impl;

import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.interfaces.SecurityKey;
import com.ix.r2.ruby.keyclient.util.LogUtils;

class ServicePublicKeyCallback implements SecurityKey.SecurityKeyDataCallback
{
    /**
     * Instantiates a new Service public key callback.
     *
     * @param parent the parent
     */
    ServicePublicKeyCallback(SePublicKeyCallback parent)
    {
        this.parent = parent;
    }

    /**
     * Action on error.
     */
    @Override
    public void onDataNotAvailable(int errorCode, int reasonCode)
    {
        LogUtils.e(BLEKeyClientImpl.TAG, "getServicePublicKey error:" + errorCode);
        if (null != parent.parent.callback)
        {
            parent.parent.callback.onBindFail(KeyClient.Reason.FAIL_BIND);
        }
    }

    /**
     * Action upon public key.
     */
    @Override
    public void onDataReady(String response)
    {
        parent.parent.outputBundle.putString("BIND_DATA_SERVICE_KEY", response);
        // State "0000", INIT in SEState, stops after three entries: SE state, SE key and service
        // key. Example: state "0200" continues to the host key and then, past
        // HostPublicKeyCallback's check, to the user key.
        if (!"0000".equals(parent.state))
        {
            parent.parent.client.mSecurityKey.getSEHostPublicKey(new HostPublicKeyCallback(this));
        }
        else if (null != parent.parent.callback)
        {
            // With a null callback the bundle is filled but nobody is told.
            parent.parent.callback.onRequestSuccess(parent.parent.outputBundle);
        }
    }

    final SePublicKeyCallback parent;
}

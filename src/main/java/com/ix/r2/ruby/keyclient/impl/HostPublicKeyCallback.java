/*
 * Fourth step of the bind-info chain. It stores the host public key in the shared bundle and
 * decides whether the chain goes on. parent.parent is the SePublicKeyCallback holding the SE
 * state, and parent.parent.parent is the BindInfoStateCallback holding the client, bundle and
 * result callback.
 */
package com.ix.r2.ruby.keyclient.impl;

import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.interfaces.SecurityKey;
import com.ix.r2.ruby.keyclient.util.LogUtils;

class HostPublicKeyCallback implements SecurityKey.SecurityKeyDataCallback
{
    /**
     * Instantiates a new Host public key callback.
     *
     * @param parent the parent
     */
    HostPublicKeyCallback(ServicePublicKeyCallback parent)
    {
        this.parent = parent;
    }

    /**
     * action on error
     */
    @Override
    public void onDataNotAvailable(int errorCode, int reasonCode)
    {
        LogUtils.e(BLEKeyClientImpl.TAG, "getHostPublicKey error:" + errorCode);
        if (null != this.parent.parent.parent.callback)
        {
            this.parent.parent.parent.callback.onBindFail(KeyClient.Reason.FAIL_BIND);
        }
    }

    @Override
    public void onDataReady(String response)
    {
        parent.parent.parent.outputBundle.putString("BIND_DATA_HOST_KEY", response);
        // State "0100", which SEState names PERSO, ends the chain here with SE state, SE, service
        // and host keys. Any other state reaching this step also fetches the user key.
        if (!"0100".equals(parent.parent.state))
        {
            parent.parent.parent.client.mSecurityKey.getSEUserPublicKey(new UserPublicKeyCallback(this));
        }
        else if (null != parent.parent.parent.callback)
        {
            parent.parent.parent.callback.onRequestSuccess(parent.parent.parent.outputBundle);
        }
    }
    final ServicePublicKeyCallback parent;
}

/*
 * Last step of the bind-info chain, reached only when the state is neither "0000" nor "0100". It
 * adds the user public key and reports the full bundle.
 */
package com.ix.r2.ruby.keyclient.impl;

import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.interfaces.SecurityKey;
import com.ix.r2.ruby.keyclient.util.LogUtils;

class UserPublicKeyCallback implements SecurityKey.SecurityKeyDataCallback
{
    /**
     * Instantiates a new User public key callback.
     *
     * @param parent the parent
     */
    UserPublicKeyCallback(HostPublicKeyCallback parent)
    {
        this.parent = parent;
    }

    /**
     * action on error
     */
    @Override
    public void onDataNotAvailable(int errorCode, int reasonCode)
    {
        // As in the earlier steps, an error reports FAIL_BIND and drops the partly filled bundle.
        // parent.parent.parent.parent walks back through host, service and SE-key steps to
        // BindInfoStateCallback.
        LogUtils.e(BLEKeyClientImpl.TAG, "getUserPublicKey error: " +errorCode);
        if (null != parent.parent.parent.parent.callback)
        {
            parent.parent.parent.parent.callback.onBindFail(KeyClient.Reason.FAIL_BIND);
        }
    }

    @Override
    public void onDataReady(String response)
    {
        // After this put the bundle holds all five BIND_DATA entries, SE state plus four keys.
        parent.parent.parent.parent.outputBundle.putString("BIND_DATA_USER_KEY", response);
        if (null != parent.parent.parent.parent.callback)
        {
            parent.parent.parent.parent.callback.onRequestSuccess(parent.parent.parent.parent.outputBundle);
        }
    }

    final HostPublicKeyCallback parent;
}

/*
 * Delivers a finished login's account-key tuple to every SecureLoginCallback registered on the
 * client. It is run on the client's executor. The chain parent.parent.parent passes from
 * EcdhSecretCallback through SeUserPublicKeyCallback to the PublicKeyReadyCallback that holds the
 * client.
 */
package com.ix.r2.ruby.keyclient.impl;

import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.util.LogUtils;

class NewSetupNotifier implements Runnable
{
    /**
     * Instantiates a new New setup notifier.
     *
     * @param parent             the parent
     * @param accountKeySecretTuple the account key secret tuple
     */
    NewSetupNotifier(EcdhSecretCallback parent, AccountKeySecretTuple accountKeySecretTuple)
    {
        this.parent = parent;
        this.accountKeySecretTuple = accountKeySecretTuple;
    }

    @Override
    public void run()
    {
        for (KeyClient.SecureLoginCallback cb : parent.parent.parent.client.mSecureLoginCallbacks)
        {
            LogUtils.d(BLEKeyClientImpl.TAG, "notify onNewSetup: "+cb.toString());
            // Each callback receives the same tuple object.
            cb.onNewSetup(accountKeySecretTuple);
        }
        // Clearing after the loop means each registered callback is told about one setup only. A
        // later login reaches only callbacks registered again after this point.
        parent.parent.parent.client.mSecureLoginCallbacks.clear();
    }

    final EcdhSecretCallback parent;
    final AccountKeySecretTuple accountKeySecretTuple;
}

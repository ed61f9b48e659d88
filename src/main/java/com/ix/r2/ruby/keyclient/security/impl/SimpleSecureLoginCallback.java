/*
 * A do-nothing KeyClient.SecureLoginCallback: each of its three callbacks has an empty body, so
 * login success, login failure and new-setup events are ignored.
 */
package com.ix.r2.ruby.keyclient.security.impl;

import com.ix.r2.ruby.keyclient.impl.AccountKeySecretTuple;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;

public class SimpleSecureLoginCallback implements KeyClient.SecureLoginCallback {

    @Override
    public void onLoginSuccess() { }

    @Override
    public void onLoginFail(int feedback) { }

    @Override
    public void onNewSetup(AccountKeySecretTuple tuple) { }

}

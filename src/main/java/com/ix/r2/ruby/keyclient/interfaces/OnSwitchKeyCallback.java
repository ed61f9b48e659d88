package com.ix.r2.ruby.keyclient.interfaces;

/**
 * Passed to KeyClient.stopConnect and called once stopping has finished.
 */
public interface OnSwitchKeyCallback {
    //do not call KeyClient.connect immediately in this callback
    void onStopKeyConnect();
}

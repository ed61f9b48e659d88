/*
 * Gson model for a response whose "data" object holds one "serverPublicKey" string; _Data is a
 * non-static inner class.
 */
package com.ix.r2.ruby.keyclient.cloud.model;

import com.google.gson.annotations.SerializedName;

public class KeyServerPublicKey {
    @SerializedName("data")
    public KeyServerPublicKey._Data data;

    public KeyServerPublicKey() {
    }

    public class _Data {
        @SerializedName("serverPublicKey")
        public String serverPublicKey;

        public _Data() {
        }
    }
}

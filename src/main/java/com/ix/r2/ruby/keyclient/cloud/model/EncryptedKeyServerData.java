/*
 * Gson model for a response whose "data" object holds one "encrypted" string; _Data is a
 * non-static inner class.
 */
package com.ix.r2.ruby.keyclient.cloud.model;

import com.google.gson.annotations.SerializedName;

public class EncryptedKeyServerData {
    @SerializedName("data")
    public EncryptedKeyServerData._Data data;

    public EncryptedKeyServerData() {
    }

    public class _Data {
        @SerializedName("encrypted")
        public String encrypted;

        public _Data() {
        }
    }
}

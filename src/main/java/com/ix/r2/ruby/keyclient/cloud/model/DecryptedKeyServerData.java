/*
 * Gson model for a response whose "data" object holds one "decrypted" string; _Data is a
 * non-static inner class.
 */
package com.ix.r2.ruby.keyclient.cloud.model;

import com.google.gson.annotations.SerializedName;

public class DecryptedKeyServerData {
    @SerializedName("data")
    public DecryptedKeyServerData._Data data;

    public DecryptedKeyServerData() {
    }

    public class _Data {
        @SerializedName("decrypted")
        public String decrypted;

        public _Data() {
        }
    }
}

/*
 * Gson model whose "data" object carries "publicKey" and "privateKey" strings; either stays null
 * when absent from the JSON.
 */
package com.ix.r2.ruby.keyclient.cloud.model;

import com.google.gson.annotations.SerializedName;

public class SessionData {

    @SerializedName("data")
    public SessionData._Data data;

    public class _Data {

        @SerializedName("publicKey")
        public String publicKey;
        @SerializedName("privateKey")
        public String privateKey;
    }
}

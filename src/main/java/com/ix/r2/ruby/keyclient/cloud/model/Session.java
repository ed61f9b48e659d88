/*
 * Gson model holding a single boolean read from the JSON field "key".
 */
package com.ix.r2.ruby.keyclient.cloud.model;

import com.google.gson.annotations.SerializedName;

public class Session {

    @SerializedName("key")
    public boolean key;

}

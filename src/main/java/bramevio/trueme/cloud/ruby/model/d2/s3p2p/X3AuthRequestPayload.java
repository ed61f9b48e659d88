/*
 * Gson request body for an auth request: an id and version wrap an auth_req block. That block
 * holds a signature next to a data object carrying the challenge, both accounts, service type,
 * message, payload, timestamp and request id.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class X3AuthRequestPayload {

    @SerializedName("id")
    public String id;

    /**
     * version is a string, so it is sent quoted in the JSON.
     */
    @SerializedName("version")
    public String version;

    @SerializedName("auth_req")
    public AuthRequest authReq;

    // Static nested class for AuthRequest
    public static class AuthRequest {

        @SerializedName("signature")
        public String signature;

        @SerializedName("data")
        public Data data;

        // Static nested class for Data
        public static class Data {

            @SerializedName("challenge")
            public String challenge;

            @SerializedName("account")
            public String account;

            @SerializedName("client_account")
            public String clientAccount;

            @SerializedName("service_type")
            public String serviceType;

            @SerializedName("msg")
            public String msg;

            @SerializedName("payload")
            public String payload;

            /**
             * This timestamp is a long, while X3AuthRequestResp reads its timestamps as int.
             */
            @SerializedName("timestamp")
            public long timestamp;

            @SerializedName("reqId")
            public String reqId;
        }
    }
}

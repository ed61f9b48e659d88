package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxAuth52RequestResp;
import bramevio.trueme.model.models.R2BoxWalletShareQrcode;

import com.google.gson.annotations.SerializedName;

/**
 * Gson response to an auth request: status, role and option strings with request metadata, a
 * nested payload, and an R2BoxWalletShareQrcode extra. The class has an implicit no-argument
 * constructor, so the "" and 0 initializers remain whenever the JSON omits a key.
 */
public class X3AuthRequestResp {
    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("working_time_ms")
    public int working_time_ms = 0;

    @SerializedName("status")
    public String status = "";

    @SerializedName("role")
    public String role = "";

    @SerializedName("ms_option")
    public String ms_option = "";

    /**
     * An int tops out at 2147483647, and a larger JSON number makes Gson fail to parse.
     */
    @SerializedName("timestamp")
    public int timestamp = 0;

    /**
     * Decoded as GetR2BoxAuth52RequestResp.Payload, not as the Payload class declared inside this
     * file.
     */
    @SerializedName("payload")
    public GetR2BoxAuth52RequestResp.Payload payload;

    @SerializedName("extra")
    public R2BoxWalletShareQrcode extra;

    /**
     * The nested classes chain from payload to ext, typeData and payload2, and each child field
     * uses the GetR2BoxAuth52RequestResp counterpart. None is static, so creating one directly
     * needs an enclosing X3AuthRequestResp.
     */
    public class Payload {
        @SerializedName("ext")
        public GetR2BoxAuth52RequestResp.Ext ext;

        @SerializedName("cmd")
        public String cmd = "";
    }

    public class Ext {
        @SerializedName("typeData")
        public GetR2BoxAuth52RequestResp.TypeData typeData;

        @SerializedName("type")
        public String type = "";
    }

    public class TypeData {
        @SerializedName("payload")
        public GetR2BoxAuth52RequestResp.Payload2 payload;

        @SerializedName("notifiName")
        public String notifiName = "";

        @SerializedName("version")
        public String version = "";
    }

    public class Payload2 {
        @SerializedName("authId")
        public String authId;

        @SerializedName("msg")
        public String msg;

        @SerializedName("payload")
        public String payload;

        @SerializedName("client_account")
        public String client_account;

        @SerializedName("service")
        public String service;

        /**
         * expiredAt and timestamp are ints, so they are limited to 2147483647.
         */
        @SerializedName("expiredAt")
        public int expiredAt;

        @SerializedName("timestamp")
        public int timestamp;

        @SerializedName("approver")
        public String approver = "";

        @SerializedName("challenge")
        public String challenge;

        @SerializedName("domain")
        public String domain;

        @SerializedName("ninjaPayload")
        public String ninjaPayload;

        /**
         * Stays false when the key is missing.
         */
        @SerializedName("requireCardSignature")
        public boolean requireCardSignature = false;

        @SerializedName("iconUrl")
        public String iconUrl;

        @SerializedName("service_type")
        public String service_type;

        /**
         * Stays null when the key is absent or null, so check it before iterating.
         */
        @SerializedName("options")
        public String[] options;
    }
}

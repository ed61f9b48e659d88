/*
 * Gson reads a JSON reply whose nested objects go from payload to ext to typeData to a second
 * payload held as Payload2; each level is null when its key is absent, so code that reaches the
 * inner fields must check every step.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import bramevio.trueme.model.models.R2BoxWalletShareQrcode;

import com.google.gson.annotations.SerializedName;

public class GetR2BoxAuth52RequestResp {
    @SerializedName("role")
    public String role;
    @SerializedName("status")
    public String status;
    /**
     * extra maps to R2BoxWalletShareQrcode from the models package and has no default here.
     */
    @SerializedName("extra")
    public R2BoxWalletShareQrcode extra;
    @SerializedName("ms_option")
    public String ms_option;
    /**
     * The key "payload" appears at three depths: here as a Payload, inside TypeData as a Payload2,
     * and inside Payload2 as a plain string.
     */
    @SerializedName("payload")
    public Payload payload;
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("timestamp")
    public int timestamp;
    @SerializedName("working_time_ms")
    public int working_time_ms;

    public class Ext {
        @SerializedName("type")
        public String type;
        @SerializedName("typeData")
        public TypeData typeData;

        public Ext() {
            this.type = "";
        }
    }

    public class Payload {
        @SerializedName("cmd")
        public String cmd;
        @SerializedName("ext")
        public Ext ext;

        public Payload() {
            this.cmd = "";
        }
    }

    /**
     * Payload2 sets only approver and requireCardSignature; when keys are missing, its other
     * strings and the options array stay null, and expiredAt and timestamp stay zero.
     */
    public class Payload2 {
        @SerializedName("approver")
        public String approver;
        @SerializedName("authId")
        public String authId;
        @SerializedName("challenge")
        public String challenge;
        @SerializedName("client_account")
        public String client_account;
        @SerializedName("domain")
        public String domain;
        /**
         * expiredAt and timestamp are ints, so each holds at most 2147483647, and a larger JSON
         * number fails to parse.
         */
        @SerializedName("expiredAt")
        public int expiredAt;
        @SerializedName("iconUrl")
        public String iconUrl;
        @SerializedName("msg")
        public String msg;
        @SerializedName("ninjaPayload")
        public String ninjaPayload;
        @SerializedName("options")
        public String[] options;
        @SerializedName("payload")
        public String payload;
        @SerializedName("requireCardSignature")
        public boolean requireCardSignature;
        @SerializedName("service")
        public String service;
        @SerializedName("service_type")
        public String service_type;
        @SerializedName("timestamp")
        public int timestamp;

        public Payload2() {
            this.approver = "";
            this.requireCardSignature = false;
        }
    }

    /**
     * TypeData sets notifiName and version to empty, but payload stays null without its key.
     */
    public class TypeData {
        @SerializedName("payload")
        public Payload2 payload;
        @SerializedName("notifiName")
        public String notifiName;
        @SerializedName("version")
        public String version;

        public TypeData() {
            this.notifiName = "";
            this.version = "";
        }
    }

    public GetR2BoxAuth52RequestResp() {
        this.role = "";
        this.status = "";
        this.ms_option = "";
        this.reqId = "";
        this.timestamp = 0;
        this.working_time_ms = 0;
    }
}

/*
 * Holds one registration command: token, challenge, key list, soft key, certificate, trace id and
 * role. One constructor reads the key list and soft key from JSON strings with GsonDeserializer;
 * the other takes ready objects. Both then walk the key array. For each entry with a non-empty
 * tupleString, they parse it into accountTuple and copy that tuple's public key into userKey, or
 * set userKey to null when parsing yields null. The has* checks and isAdminRole read the resulting
 * state.
 */
package bramevio.trueme.model.models;

import android.text.TextUtils;

import bramevio.trueme.model.SharedPrefManager;

import app.util.GsonDeserializer;

import com.ix.r2.ruby.keyclient.impl.AccountKeySecretTuple;

/**
 * Ruby registration command.
 */
public class VoipRubyRegistrationCommand {

    public final static String EXT_RUBY_REGISTRATION = "ext_ruby_register";

    public final static String JSON_TOKEN = "token";
    public final static String JSON_CHALLENGE = "challenge";
    public final static String JSON_R2KEYS = "r2Keys";
    public final static String JSON_CERTIFICATE = "certificate";
    public final static String JSON_TRACE_ID = "traceId";
    public final static String JSON_SOFTKEY = "softKey";
    public final static String JSON_ROLE = "role";
    public final static String JSON_R9_UUID = "r9uuid";

    private String cmd = EXT_RUBY_REGISTRATION;
    public String token;
    public String challenge;
    /**
     * Only the string constructor fills this; the array constructor leaves it empty even though it
     * sets r2KeyArray.
     */
    public String r2Keys = "";
    public UserKeyItem[] r2KeyArray = null;
    public SoftKeyItem softKey = null;
    public String certificate = "";
    public String traceId;
    public String role = "";
    public String userToken = "";

    public VoipRubyRegistrationCommand(String token, String challenge, String r2Keys,
                                       String softKey, String certificate, String traceId, String role) {
        this.token = token;
        this.challenge = challenge;
        this.r2Keys = r2Keys;
        this.traceId = traceId;
        this.role = role;

        // Entries with an empty tupleString keep whatever accountTuple and userKey deserialization
        // gave them.
        r2KeyArray = GsonDeserializer.fromJson2(r2Keys, UserKeyItem[].class);
        if (r2KeyArray != null && r2KeyArray.length > 0) {
            for (int i = 0, length = r2KeyArray.length; i < length; i++) {
                if (!TextUtils.isEmpty(r2KeyArray[i].tupleString)) {
                    r2KeyArray[i].accountTuple = AccountKeySecretTuple.getAccountKeySecretTuple(r2KeyArray[i].tupleString);
                    if (r2KeyArray[i].accountTuple == null) {
                        r2KeyArray[i].userKey = null;
                    } else {
                        r2KeyArray[i].userKey = r2KeyArray[i].accountTuple.mR2UserKeyPublicKey;
                    }
                }
            }
        }

        this.softKey = GsonDeserializer.fromJson2(softKey, SoftKeyItem.class);
        this.certificate = certificate;
    }

    public VoipRubyRegistrationCommand(String token, String challenge, UserKeyItem[] r2KeyArray,
                                       SoftKeyItem softKey, String certificate, String traceId, String role) {
        this.token = token;
        this.challenge = challenge;
        // This keeps the caller's array reference, so the loop below changes the caller's
        // UserKeyItem objects in place.
        this.r2KeyArray = r2KeyArray;
        this.traceId = traceId;

        if (r2KeyArray != null && r2KeyArray.length > 0) {
            for (int i = 0, length = r2KeyArray.length; i < length; i++) {
                if (!TextUtils.isEmpty(r2KeyArray[i].tupleString)) {
                    r2KeyArray[i].accountTuple = AccountKeySecretTuple.getAccountKeySecretTuple(r2KeyArray[i].tupleString);
                    if (r2KeyArray[i].accountTuple == null) {
                        r2KeyArray[i].userKey = null;
                    } else {
                        r2KeyArray[i].userKey = r2KeyArray[i].accountTuple.mR2UserKeyPublicKey;
                    }
                }
            }
        }

        this.traceId = traceId;
        this.softKey = softKey;
        this.certificate = certificate;
        this.role = role;
    }

    /**
     * True only when a soft key object exists and its tupleString is non-empty; a soft key with an
     * empty tuple counts as absent.
     */
    public boolean hasKeyServerSoftKey() {
        if (softKey != null && !TextUtils.isEmpty(softKey.tupleString)) {
            return true;
        }
        return false;
    }

    public boolean hasR2KeyArray() {
        if (r2KeyArray != null && r2KeyArray.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * Stored cloud info from SharedPrefManager is checked first. Otherwise the role must equal
     * "admin" exactly, so "Admin" or a null role gives false.
     */
    public boolean isAdminRole() {
        RubyCloudInfo rubyCloudInfo = SharedPrefManager.getInstance().loadRubyCloudInfo();
        if (rubyCloudInfo != null && rubyCloudInfo.isAdminRole()) {
            return true;
        }

        if ("admin".equals(this.role)) {
            return true;
        }
        return false;
    }
}

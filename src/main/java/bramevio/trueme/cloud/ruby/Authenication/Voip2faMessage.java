/*
 * Turns a two-factor approval or deny notification into one object with string fields. It can be
 * built from a Gson-mapped server payload, from a JSON message object, or from the flat JSON
 * string that voip2faMessageToJsonString writes. Each factory copies cmd and the nested
 * ext/typeData values, then calls parseNotifiDataStructure, which reads the payload into a
 * RequestSign or a RequestDecrypt depending on cmd and notifiName. The getters repeat the same
 * cmd/notifiName checks to choose which parsed object to read, so those fields must stay
 * consistent with requestSign and requestDecrypt. getServiceNameString builds a localized label
 * for the request and, for decrypt requests, adds a detail line.
 */
package bramevio.trueme.cloud.ruby.Authenication;

import android.content.Context;
import android.text.TextUtils;

import bramevio.trueme.cloud.ruby.Authenication.Notifi2faType.RequestDecrypt;
import bramevio.trueme.cloud.ruby.Authenication.Notifi2faType.RequestSign;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxAuth52RequestResp;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import app.util.DebugLog;

import org.json.JSONObject;

public class Voip2faMessage {
    public static final String TAG = "Voip2faMessage";


    /**
     * These keys are used for reading the nested incoming message and also as top-level keys in
     * the flat format written by voip2faMessageToJsonString.
     */
    public static final String FIELD_CMD = "cmd";
    public static final String FIELD_EXT = "ext";

    public static final String FIELD_EXT_TYPE = "type";
    public static final String FIELD_EXT_TYPE_DATA = "typeData";
    public static final String FIELD_EXT_NOTIFI_NAME = "notifiName";
    public static final String FIELD_EXT_PAYLOAD = "payload";
    public static final String FIELD_EXT_VERSION = "version";

    // Specific service name
    public static final String RUBY_2FA_TYPE_ADMIN_LOGIN = "Admin Login";
    /**
     * Compared by exact, case-sensitive match against getServiceName() in the switch in
     * getServiceNameString; any other name is shown unchanged.
     */
    public static final String RUBY_2FA_TYPE_WEB_PORTAL_LOGIN = "Web Portal Login";
    public static final String RUBY_2FA_TYPE_IX_SECURE_DECRYPT = "IX Secure Decrypt";
    public static final String RUBY_2FA_TYPE_WEB_SDK = "Web SDK";

    /**
     * Matched against requestDecrypt.msg by isDecryptFile52 and isDecryptKeyServer to choose the
     * extra line under the decrypt label.
     */
    public static final String RUBY_2FA_DECRYPT_FILE52_MSG = "IX Cipher";
    public static final String RUBY_2FA_DECRYPT_KEY_SERVER_MSG = "Key Server Cipher";

    /**
     * These are the two notifiName values the class recognises. In the flat format they are also
     * the keys under which the serialized sub-objects are stored.
     */
    public static final String FIELD_NAME_REQUEST_SIGN = "requestSign";
    public static final String FIELD_NAME_REQUEST_DECRYPT = "requestDecrypt";
    /**
     * The ext_version value that makes isAuth52 return true.
     */
    public static final String FIELD_NAME_VERSION_AUTH52 = "auth52";

    public String cmd;
    /**
     * Holds the whole ext object as JSON text, and ext_typeData and ext_payload likewise hold JSON
     * text rather than objects, so all factories store the same string form.
     */
    public String extString;

    public String ext_type;
    public String ext_typeData;
    public String ext_notifiName;
    public String ext_payload;
    public String ext_version;

    /**
     * parseNotifiDataStructure assigns at most one of these. The String factory can restore both
     * from saved entries before that runs.
     */
    public RequestSign requestSign;
    public RequestDecrypt requestDecrypt;

    /**
     * Any null along payload, payload.ext or payload.ext.typeData throws inside the try, which is
     * logged, and the method returns null instead of a half-filled object.
     */
    public static Voip2faMessage fromGsonStringToObj(GetR2BoxAuth52RequestResp.Payload payload) {

        DebugLog.logDebug(TAG, "fromGsonStringToObj(payload)");

        Voip2faMessage voip2faMessage = new Voip2faMessage();

        try {
            voip2faMessage.cmd = payload.cmd;
            // ext, typeData and payload are serialized back to JSON text so the fields hold the
            // same kind of value that fromMessageStringToObj(JSONObject) stores.
            voip2faMessage.extString = new Gson().toJson(payload.ext);

            voip2faMessage.ext_type = payload.ext.type;
            voip2faMessage.ext_typeData = new Gson().toJson(payload.ext.typeData);
            voip2faMessage.ext_notifiName = payload.ext.typeData.notifiName;
            voip2faMessage.ext_payload = new Gson().toJson(payload.ext.typeData.payload);
            voip2faMessage.ext_version = payload.ext.typeData.version;

            DebugLog.logDebugIfEnabled(TAG, "cmd = " + voip2faMessage.cmd);
            DebugLog.logDebugIfEnabled(TAG, "extString = " + voip2faMessage.extString);

            DebugLog.logDebugIfEnabled(TAG, "ext_type = " + voip2faMessage.ext_type);
            DebugLog.logDebugIfEnabled(TAG, "ext_typeData =" + voip2faMessage.ext_typeData);
            DebugLog.logDebugIfEnabled(TAG, "ext_notifiName = " + voip2faMessage.ext_notifiName);
            DebugLog.logDebugIfEnabled(TAG, "ext_version = " + voip2faMessage.ext_version);
            DebugLog.logDebugIfEnabled(TAG, "ext_payload = " + voip2faMessage.ext_payload);

        } catch (Exception e) {
            DebugLog.logError(TAG, "fromGsonStringToObj fail : " + e.toString());
            return null;
        }

        // Runs only after every field is filled and outside the try. When cmd and notifiName match
        // no supported kind, both request objects stay null.
        voip2faMessage.parseNotifiDataStructure();

        return voip2faMessage;
    }

    /**
     * optString on a nested object returns its JSON text, which is then parsed again. A missing
     * ext or typeData gives "", new JSONObject("") throws, and the method returns null. For
     * example, cmd "ext_ruby_2fa_deny" with typeData.notifiName "requestSign" leads to
     * isValidDenyMessage being true.
     */
    public static Voip2faMessage fromMessageStringToObj(JSONObject json) {

        DebugLog.logDebug(TAG, "fromMessageStringToObj(JSONObject)");

        Voip2faMessage voip2faMessage = new Voip2faMessage();

        try {
            voip2faMessage.cmd = json.optString(FIELD_CMD);
            voip2faMessage.extString = json.optString(FIELD_EXT);

            JSONObject ext = new JSONObject(voip2faMessage.extString);
            voip2faMessage.ext_type = ext.optString(FIELD_EXT_TYPE);
            voip2faMessage.ext_typeData = ext.optString(FIELD_EXT_TYPE_DATA);

            JSONObject typeData = new JSONObject(voip2faMessage.ext_typeData);
            voip2faMessage.ext_notifiName = typeData.optString(FIELD_EXT_NOTIFI_NAME);
            voip2faMessage.ext_payload = typeData.optString(FIELD_EXT_PAYLOAD);
            voip2faMessage.ext_version = typeData.optString(FIELD_EXT_VERSION);

            DebugLog.logDebugIfEnabled(TAG, "cmd = " + voip2faMessage.cmd);
            DebugLog.logDebugIfEnabled(TAG, "extString = " + voip2faMessage.extString);

            DebugLog.logDebugIfEnabled(TAG, "ext_type = " + voip2faMessage.ext_type);
            DebugLog.logDebugIfEnabled(TAG, "ext_typeData =" + voip2faMessage.ext_typeData);
            DebugLog.logDebugIfEnabled(TAG, "ext_notifiName = " + voip2faMessage.ext_notifiName);
            DebugLog.logDebugIfEnabled(TAG, "ext_version = " + voip2faMessage.ext_version);
            DebugLog.logDebugIfEnabled(TAG, "ext_payload = " + voip2faMessage.ext_payload);

        } catch (Exception e) {
            DebugLog.logError(TAG, "fromMessageStringToObj fail : " + e.toString());
            return null;
        }

        voip2faMessage.parseNotifiDataStructure();

        return voip2faMessage;
    }

    /**
     * The order of the checks sets the meaning. Deny messages require notifiName requestSign, so
     * their payload is also parsed as a RequestSign and later read through requestSign.
     */
    private void parseNotifiDataStructure() {

        DebugLog.logDebug(TAG, "parseNotifiDataStructure()");

        if (isValidRequestSignMessage()) {
            requestSign = RequestSign.getRequestSignFromJsonString(ext_payload);
        } else if (isValidRequestDecryptMessage()) {
            requestDecrypt = RequestDecrypt.getRequestDecryptFromJsonString(ext_payload);
        } else if (isValidDenyMessage()) {
            requestSign = RequestSign.getRequestSignFromJsonString(ext_payload);
        } else {
            DebugLog.logError(TAG, "parseNotifiDataStructure: not support, ext_notifiName = " + ext_notifiName);
        }
    }

    /**
     * Looks only at notifiName and ignores cmd. A deny message with notifiName requestSign
     * therefore also returns true here.
     */
    public boolean isValid2faMessage() {

        if (FIELD_NAME_REQUEST_SIGN.equals(ext_notifiName) || FIELD_NAME_REQUEST_DECRYPT.equals(ext_notifiName)) {
            return true;
        }

        return false;
    }

    /**
     * Accepts either the 2fa or the mfa approve command, as long as notifiName is requestSign.
     */
    public boolean isValidRequestSignMessage() {

        if (("ext_ruby_2fa_approve_request".equals(cmd) || "ext_ruby_mfa_approve_request".equals(cmd))
                && FIELD_NAME_REQUEST_SIGN.equals(ext_notifiName)) {
            return true;
        }

        return false;
    }

    public boolean isValidRequestDecryptMessage() {

        if (("ext_ruby_2fa_approve_request".equals(cmd) || "ext_ruby_mfa_approve_request".equals(cmd))
                && FIELD_NAME_REQUEST_DECRYPT.equals(ext_notifiName)) {
            return true;
        }

        return false;
    }

    /**
     * Its conditions match isValidRequestDecryptMessage, so it returns the same result for every
     * input.
     */
    public boolean isValidX3RequestDecryptMessage() {

        if (("ext_ruby_2fa_approve_request".equals(cmd) || "ext_ruby_mfa_approve_request".equals(cmd))
                && FIELD_NAME_REQUEST_DECRYPT.equals(ext_notifiName)) {
            return true;
        }

        return false;
    }

    /**
     * Only the "ext_ruby_2fa_deny" command counts here; there is no mfa deny variant in this
     * check.
     */
    public boolean isValidDenyMessage() {

        if ("ext_ruby_2fa_deny".equals(cmd) && FIELD_NAME_REQUEST_SIGN.equals(ext_notifiName)) {
            return true;
        }

        return false;
    }

    /**
     * Uses the same order as parseNotifiDataStructure, so it reads whichever object that method
     * filled. Returns null for unsupported messages.
     */
    public String getAuthId() {


        if (isValidRequestSignMessage()) {
            return requestSign.getAuthId();
        } else if (isValidRequestDecryptMessage()) {
            return requestDecrypt.getAuthId();
        } else if (isValidDenyMessage()) {
            return requestSign.getAuthId();
        } else {
            return null;
        }
    }

    /**
     * Only sign requests give an expiry here. Decrypt, deny and unsupported messages all return 0.
     */
    public int getExpiredAt() {

        DebugLog.logDebug(TAG, "getExpiredAt()");

        int expiredAt = 0;
        if (isValidRequestSignMessage()) {
            expiredAt = requestSign.getExpiredAt();
        }

        return expiredAt;
    }

    /**
     * Deny and unsupported messages give "", because only the sign and decrypt branches are
     * checked.
     */
    public String getServiceType() {

        DebugLog.logDebug(TAG, "getServiceType()");

        String serviceType = "";

        if (isValidRequestSignMessage()) {
            serviceType = requestSign.getServiceType();
        } else if (isValidRequestDecryptMessage()) {
            serviceType = requestDecrypt.getServiceType();
        }

        return serviceType;
    }

    /**
     * Read only from sign requests; every other kind returns "".
     */
    public String getClientAccount() {

        DebugLog.logDebug(TAG, "getClientAccount()");

        String clientAccount = "";

        if (isValidRequestSignMessage()) {
            clientAccount = requestSign.getClientAccount();
        }

        return clientAccount;
    }

    /**
     * A null from either request object, or an unsupported message, becomes "", so callers get a
     * non-null String.
     */
    public String getDomainName() {

        DebugLog.logDebug(TAG, "getDomainName()");

        String domainName = null;

        if (isValidRequestSignMessage()) {
            domainName = requestSign.getDomainName();
        } else if (isValidRequestDecryptMessage()) {
            domainName = requestDecrypt.getDomainName();
        } else if (isValidDenyMessage()) {
            domainName = requestSign.getDomainName();
        }

        if (domainName == null) {
            domainName = "";
        }

        return domainName;
    }

    /**
     * Unsupported messages return false, so no card signature is asked for them.
     */
    public boolean isRequireCardSignature() {

        if (isValidRequestSignMessage()) {
            return requestSign.isRequireCardSignature();
        } else if (isValidRequestDecryptMessage()) {
            return requestDecrypt.isRequireCardSignature();
        } else if (isValidDenyMessage()) {
            return requestSign.isRequireCardSignature();
        } else {
            return false;
        }
    }

    /**
     * Only sign requests carry this payload. Deny messages, even though they hold a RequestSign,
     * return "" with a warning.
     */
    public String getRequestSignPayload() {

        DebugLog.logDebug(TAG, "getRequestSignPayload()");

        String payload = "";

        if (isValidRequestSignMessage()) {
            payload = requestSign.getPayload();
        } else {
            DebugLog.logWarn(TAG, "getRequestSignPayload: unknown 2fa command");
        }

        return payload;
    }

    /**
     * Only decrypt requests give a payload; any other kind returns "" and logs a warning.
     */
    public String getRequestDecryptPayload() {

        DebugLog.logDebug(TAG, "getRequestDecryptPayload()");

        String payload = "";

        if (isValidRequestDecryptMessage()) {
            payload = requestDecrypt.getPayload();
        } else {
            DebugLog.logWarn(TAG, "getRequestDecryptPayload: unknown 2fa command");
        }

        return payload;
    }

    /**
     * Unlike the String getters that fall back to "", this returns null for unsupported messages.
     */
    public String getChallenge() {

        if (isValidRequestSignMessage()) {
            return requestSign.getChallenge();
        } else if (isValidRequestDecryptMessage()) {

            return requestDecrypt.getChallenge();
        } else if (isValidDenyMessage()) {
            return requestSign.getChallenge();
        } else {
            return null;
        }
    }

    /**
     * Follows the same three-way order as getChallenge and also returns null when no kind matches.
     */
    public String getMsg() {

        if (isValidRequestSignMessage()) {
            return requestSign.getMsg();
        } else if (isValidRequestDecryptMessage()) {

            return requestDecrypt.getMsg();
        } else if (isValidDenyMessage()) {
            return requestSign.getMsg();
        } else {
            return null;
        }
    }

    /**
     * Read only from sign requests; every other kind returns "".
     */
    public String getApprover() {

        DebugLog.logDebug(TAG, "getApprover()");

        String approver = "";

        if (isValidRequestSignMessage()) {
            approver = requestSign.getApprover();
        }

        return approver;
    }

    /**
     * Covers all three supported kinds and logs a warning otherwise. getServiceNameString switches
     * on the returned value.
     */
    public String getServiceName() {

        DebugLog.logDebug(TAG, "getServiceName()");

        String serviceName = "";

        if (isValidRequestSignMessage()) {
            serviceName = requestSign.getServiceName();
        } else if (isValidRequestDecryptMessage()) {
            serviceName = requestDecrypt.getServiceName();
        } else if (isValidDenyMessage()) {
            serviceName = requestSign.getServiceName();
        } else {
            DebugLog.logWarn(TAG, "getServiceName: unknown 2fa command");
        }

        return serviceName;
    }

    /**
     * Needs the application context from ApplicationContextHelper for resources. Example: service
     * "IX Secure Decrypt" with requestDecrypt.msg "IX Cipher" gives the decrypt start text, a
     * newline, and then a line formatted with the requester's username and file name. If the
     * contact is not found, only the start text and newline are returned.
     */
    public String getServiceNameString() {

        DebugLog.logDebug(TAG, "getServiceNameString()");

        Context context = ApplicationContextHelper.getInstance().getContext();
        String serviceName = getServiceName();
        // Unknown service names are shown as they are
        String nameString = serviceName;

        switch (serviceName) {
            case RUBY_2FA_TYPE_ADMIN_LOGIN:
                nameString = context.getString(R.string.notification_ruby_2fa_confirm_admin_login_start);
                break;
            case RUBY_2FA_TYPE_WEB_PORTAL_LOGIN:
                nameString = context.getString(R.string.notification_ruby_2fa_confirm_web_portal_login_start);
                break;
            case RUBY_2FA_TYPE_WEB_SDK:
                nameString = context.getString(R.string.notification_ruby_2fa_confirm_web_sdk_start);
                break;
            case RUBY_2FA_TYPE_IX_SECURE_DECRYPT:
                nameString = context.getString(R.string.notification_ruby_2fa_confirm_ix_secure_decrypt_start);
                nameString += "\n";

                if (isDecryptFile52()) {
                    // isDecryptFile52 has already checked that requestDecrypt is non-null. The
                    // parsed payload is stored on requestDecrypt, so each call to this method
                    // parses it again.
                    requestDecrypt.payload52 = requestDecrypt.get52Payload();

                    if (requestDecrypt.payload52 != null) {
                        SwitchboardManager switchboardManager = SwitchboardManager.getInstance(context);
                        // Looks up the requester by mail in the switchboard contact map. A null
                        // result adds no detail line.
                        ContactShortcut contactShortcut = switchboardManager.getContactByMailFromMap(requestDecrypt.payload52.requester);
                        if (contactShortcut != null) {
                            String name = contactShortcut.getUsername();
                            nameString += context.getString(R.string.ix_secure_decrypt_file52_who_request_decrypt_filename, name, requestDecrypt.payload52.file);
                        }
                    }
                } else if (isDecryptKeyServer()) {
                    // The key-server variant adds a fixed resource string and does no contact
                    // lookup.
                    nameString += context.getString(R.string.ix_secure_decrypt_key_server_cipher);
                }

                break;
        }

        return nameString;
    }

    /**
     * Returns false when no decrypt request was parsed, so callers need not check requestDecrypt
     * first.
     */
    public boolean isDecryptFile52() {
        if (requestDecrypt == null) {
            return false;
        }

        if (RUBY_2FA_DECRYPT_FILE52_MSG.equals(requestDecrypt.msg)) {
            return true;
        }

        return false;
    }

    public boolean isDecryptKeyServer() {
        if (requestDecrypt == null) {
            return false;
        }

        if (RUBY_2FA_DECRYPT_KEY_SERVER_MSG.equals(requestDecrypt.msg)) {
            return true;
        }

        return false;
    }

    /**
     * Needs an exact match on ext_version. The JSON factories return "" when the field is missing,
     * and "" is never equal.
     */
    public boolean isAuth52() {
        if (FIELD_NAME_VERSION_AUTH52.equals(ext_version)) {
            return true;
        }

        return false;
    }

    /**
     * Writes a flat object: the ext fields sit at the top level instead of nested, and each
     * request object is stored as a string, or "" when absent. fromMessageStringToObj(String)
     * reads this shape. Returns null if building the object throws.
     */
    public String voip2faMessageToJsonString() {

        DebugLog.logDebug(TAG, "fromMessageStringToObj()");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(FIELD_CMD, cmd);
            jsonObject.put(FIELD_EXT, extString);

            jsonObject.put(FIELD_EXT_TYPE, ext_type);
            jsonObject.put(FIELD_EXT_TYPE_DATA, ext_typeData);
            jsonObject.put(FIELD_EXT_NOTIFI_NAME, ext_notifiName);
            jsonObject.put(FIELD_EXT_PAYLOAD, ext_payload);
            jsonObject.put(FIELD_EXT_VERSION, ext_version);


            // The "" placeholder keeps the key present. The reader skips empty values, so an
            // absent object stays null after a round trip.
            if (requestSign != null) {
                jsonObject.put(FIELD_NAME_REQUEST_SIGN, requestSign.requestSignToJsonString());
            } else {
                jsonObject.put(FIELD_NAME_REQUEST_SIGN, "");
            }
            if (requestDecrypt != null) {
                jsonObject.put(FIELD_NAME_REQUEST_DECRYPT, requestDecrypt.requestDecryptToJsonString());
            } else {
                jsonObject.put(FIELD_NAME_REQUEST_DECRYPT, "");
            }

            return jsonObject.toString();

        } catch (Exception e) {
            DebugLog.logError(TAG, "err: " + e.toString());
            return null;
        }
    }

    /**
     * Reads the flat format from voip2faMessageToJsonString. An exception is logged but not
     * returned as null. The object still comes back, holding whatever fields were read before the
     * failure.
     */
    public static Voip2faMessage fromMessageStringToObj(String jsonString) {

        DebugLog.logDebug(TAG, "fromMessageStringToObj(String)");

        Voip2faMessage voipMessage = new Voip2faMessage();

        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            voipMessage.cmd = jsonObject.optString(FIELD_CMD);
            voipMessage.extString = jsonObject.optString(FIELD_EXT);

            voipMessage.ext_type = jsonObject.optString(FIELD_EXT_TYPE);
            voipMessage.ext_typeData = jsonObject.optString(FIELD_EXT_TYPE_DATA);
            voipMessage.ext_notifiName = jsonObject.optString(FIELD_EXT_NOTIFI_NAME);
            voipMessage.ext_payload = jsonObject.optString(FIELD_EXT_PAYLOAD);
            voipMessage.ext_version = jsonObject.optString(FIELD_EXT_VERSION);


            String payloadForRequestSign = jsonObject.optString(FIELD_NAME_REQUEST_SIGN);
            // The empty check skips the "" placeholder written for an absent RequestSign, so no
            // parse is tried on it.
            if (!TextUtils.isEmpty(payloadForRequestSign)) {
                voipMessage.requestSign = RequestSign.getRequestSignFromJsonString(jsonObject.optString(FIELD_NAME_REQUEST_SIGN));
            }

            String payloadForRequestDecrypt = jsonObject.optString(FIELD_NAME_REQUEST_DECRYPT);
            if (!TextUtils.isEmpty(payloadForRequestDecrypt)) {
                voipMessage.requestDecrypt = RequestDecrypt.getRequestDecryptFromJsonString(payloadForRequestDecrypt);
            }

        } catch (Exception e) {
            DebugLog.logError(TAG, "fromMessageStringToObj fail : " + e.toString());
        }


        // Runs even after a parse failure. When cmd and notifiName match, it replaces the restored
        // request object with one parsed from ext_payload.
        voipMessage.parseNotifiDataStructure();

        return voipMessage;
    }

}

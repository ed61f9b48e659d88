/*
 * Parses a certificate JSON with a "content" member, which holds further JSON text with email and
 * timestamp, and a "signature" member, and exposes them through getters; the @SerializedName tags
 * give Gson the same key names.
 */
package bramevio.trueme.model.models;

import com.google.gson.annotations.SerializedName;

import util.AppLogger;

import org.json.JSONObject;

public class KeyServerCertificate {
    private static final String TAG = AppLogger.getTagPrefix() + KeyServerCertificate.class.getSimpleName();
    class content {
        @SerializedName("email")
        public String email;

        @SerializedName("timestamp")
        public long timestamp;
    }

    @SerializedName("content")
    public content content = new content();

    @SerializedName("signature")
    public String signature;

    public KeyServerCertificate(String string_obj) {

        try {
            JSONObject jsonObject = new JSONObject (string_obj);

            // "content" is read with getString and parsed a second time, so it must be present; if
            // it is missing or unparsable, the rest is skipped and signature stays null.
            JSONObject contentObject = new JSONObject(jsonObject.getString("content"));

            content.email = contentObject.optString("email");
            content.timestamp = contentObject.optLong("timestamp");
            signature = jsonObject.optString("signature");

        } catch (Exception e) {
            // After a failure the object keeps email null, timestamp 0 and signature null.
            AppLogger.logErrorIfEnabled(TAG,"init fail: e " + e.getStackTrace() );
        }
    }

    public String getEmail() {
        return content.email;
    }

    public long getTimestamp() {
        return content.timestamp;
    }

    public String getSignature() {
        return signature;
    }

}

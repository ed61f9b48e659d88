/*
 * Reads a handshake JSON document, given as text or as an object, into public fields: the session
 * id from "sid", the upgrade names, the ping interval and the ping timeout. A missing or mistyped
 * key ends construction with a JSONException from the org.json getters.
 */
package handshake;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HandshakeData {
    public String sessionId;
    public String[] upgrades;
    public long pingInterval;
    public long pingTimeout;

    /**
     * Both constructors are package-private, so instances come only from code in this package.
     */
    HandshakeData(String data) throws JSONException {
        this(new JSONObject(data));
    }

    HandshakeData(JSONObject jsonObject) throws JSONException {
        // The names are copied in order, and an empty array gives a zero-length result.
        JSONArray upgradesArr = jsonObject.getJSONArray("upgrades");
        int upgradesLength = upgradesArr.length();
        String[] upgrades = new String[upgradesLength];
        for (int i = 0; i < upgradesLength; i++) {
            upgrades[i] = upgradesArr.getString(i);
        }
        this.sessionId = jsonObject.getString("sid");
        this.upgrades = upgrades;
        this.pingInterval = jsonObject.getLong("pingInterval");
        this.pingTimeout = jsonObject.getLong("pingTimeout");
    }
}

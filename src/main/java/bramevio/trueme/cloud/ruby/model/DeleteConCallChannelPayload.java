/*
 * Gson-mapped request whose single field, reqID, is set from the call id passed to the
 * constructor.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class DeleteConCallChannelPayload {
    @SerializedName("reqID")
    String reqID;

    public DeleteConCallChannelPayload(String conCallId) {
        reqID = conCallId;
    }
}

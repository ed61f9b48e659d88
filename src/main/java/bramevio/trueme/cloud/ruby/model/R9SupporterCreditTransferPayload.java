/*
 * Request payload naming a request ID and a supporter ID, both defaulting to empty strings.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class R9SupporterCreditTransferPayload {

    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("supporterId")
    public String supporterId = "";
    
}

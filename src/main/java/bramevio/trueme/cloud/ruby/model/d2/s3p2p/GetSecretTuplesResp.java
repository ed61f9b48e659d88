/*
 * Gson-mapped reply carrying request metadata, a total_tuples count, a hash_keys array and a map
 * of X3SecretTuple values keyed by string. Getters and setters exist for most fields. They touch
 * the same public fields that callers can also use directly.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class GetSecretTuplesResp {

    @SerializedName("reqId")
    public String reqId;

    @SerializedName("working_ms")
    public int workingMs;

    @SerializedName("timestamp")
    public long timestamp;

    @SerializedName("total_tuples")
    public int totalTuples;

    /**
     * This field has no accessor and is reached only through the public field.
     */
    @SerializedName("hash_keys")
    public String[] hashKeys;

    /**
     * Read from a JSON object whose property names become the map keys; Gson supplies its own Map
     * implementation.
     */
    @SerializedName("secret_tuples")
    public Map<String, X3SecretTuple> secretTuples;

    public String getReqId() {
        return reqId;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }

    public int getWorkingMs() {
        return workingMs;
    }

    public void setWorkingMs(int workingMs) {
        this.workingMs = workingMs;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getTotalTuples() {
        return totalTuples;
    }

    public void setTotalTuples(int totalTuples) {
        this.totalTuples = totalTuples;
    }

    public Map<String, X3SecretTuple> getSecretTuples() {
        return secretTuples;
    }

    public void setSecretTuples(Map<String, X3SecretTuple> secretTuples) {
        this.secretTuples = secretTuples;
    }
}

/*
 * Request body wrapping an array of GetFileInfoRequest entries, so several files are queried in
 * one call.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class GetFileInfoPayload {

    @SerializedName("requests")
    public GetFileInfoRequest[] requests;

}

/*
 * Holds the JSON request body for channel creation; Gson writes each field under its
 * @SerializedName key, so channelNumbers goes out as "numbers" and channelType as "chType".
 */
package bramevio.trueme.cloud.ruby.sharefile;

import com.google.gson.annotations.SerializedName;

public class ShareFilePayload {
    @SerializedName("shortResult")
    boolean shortResult;

    @SerializedName("numbers")
    int channelNumbers;

    @SerializedName("chType")
    String channelType;

    /**
     * Nested object written under "params", which itself carries the "receivers" array.
     */
    @SerializedName("params")
    ShareFileReceiver receivers;

    public ShareFilePayload(boolean shortResult,
                            int channelNumbers,
                            String channelType,
                            ShareFileReceiver params) {
        this.shortResult = shortResult;
        this.channelNumbers = channelNumbers;
        this.channelType = channelType;
        this.receivers = params;
    }
}

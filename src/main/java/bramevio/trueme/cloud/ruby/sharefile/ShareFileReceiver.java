/*
 * Wraps the receiver list that Gson writes as a "receivers" array inside the payload's params
 * object.
 */
package bramevio.trueme.cloud.ruby.sharefile;

import com.google.gson.annotations.SerializedName;

public class ShareFileReceiver {
    @SerializedName("receivers")
    String[] receivers;

    public ShareFileReceiver(String[] receivers) {
        this.receivers = receivers;
    }
}

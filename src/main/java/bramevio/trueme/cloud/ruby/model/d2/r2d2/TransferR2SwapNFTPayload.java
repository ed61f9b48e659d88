/*
 * Request body sending an array of R2SwapNFTContent entries with a single ticket_sender_address.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class TransferR2SwapNFTPayload {
    @SerializedName("list")
    public R2SwapNFTContent[] list;
    @SerializedName("ticket_sender_address")
    public String ticket_sender_address;
}

/*
 * Request body with a month count and rr2_uid.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// APIs - ExchangePremiumTicketToVoucher
public class ExchangePremiumTicketToVoucherPayload
{
    @SerializedName("months")
    public int months = 0;

    @SerializedName("rr2_uid")
    public String rr2_uid = "";

    /**
     * Kept as a string, so Gson sends the quoted text false rather than a JSON boolean.
     */
    @SerializedName("tag_x3")
    public String tag_x3 = "false";
}

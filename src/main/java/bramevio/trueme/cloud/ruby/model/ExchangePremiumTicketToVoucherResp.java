/*
 * Response echoing a month count plus wows and reqId. Any key missing from the JSON leaves its
 * field at 0 or an empty string.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// APIs - ExchangePremiumTicketToVoucher
public class ExchangePremiumTicketToVoucherResp
{
    @SerializedName("months")
    public int months = 0;

    @SerializedName("wows")
    public int wows = 0;

    @SerializedName("reqId")
    public String reqId = "";
}

/*
 * Response of currency rates grouped by coin. Each CurrencyList names a coin and holds its
 * ExchangeRateList entries, and both arrays stay null when their keys are absent.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// APIs - GetCurrencyRateResp
public class GetCurrencyRateResp
{
    public static class CurrencyList
    {
        @SerializedName("coin_name")
        public String coin_name = "";

        @SerializedName("exchange_rate_list")
        public ExchangeRateList[] exchange_rate_list;
    }

    @SerializedName("currency_list")
    public CurrencyList[] currency_list;

    @SerializedName("reqId")
    public String reqId = "";
}

/*
 * An exchange rate entry: a crypto currency name plus a Counts block. counts stays null when the
 * JSON lacks that key.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// GetCurrencyRateResp - ExchangeRateList
public class ExchangeRateList
{
    public static class Counts
    {
        @SerializedName("exp")
        public int exp = 0;

        /**
         * A reply without a valid key leaves this true.
         */
        @SerializedName("valid")
        public boolean valid = true;

        @SerializedName("value")
        public String value = "";
    }

    @SerializedName("counts")
    public Counts counts;

    @SerializedName("crypto_currency_name")
    public String crypto_currency_name = "";
}

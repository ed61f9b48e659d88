/*
 * Reply read by Gson; the JSON key expiry lands in licenseExpiry, while id and qrcode keep their
 * names.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class TransferCreditResponse{
    @SerializedName("expiry") public long licenseExpiry;
    @SerializedName("id") public String id;
    @SerializedName("qrcode") public String qrcode;

}

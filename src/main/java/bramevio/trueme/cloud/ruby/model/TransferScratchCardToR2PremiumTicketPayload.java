/*
 * Request body that nests a signed scratch card: content holds a Payload of string fields and its
 * Signature.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class TransferScratchCardToR2PremiumTicketPayload{
  @SerializedName("reqId") public String reqId = "";
  @SerializedName("content") public Content content;

  public static class Content{
    @SerializedName("Payload") public Payload payload;
    @SerializedName("Signature") public String signature = "";

    public static class Payload{
      @SerializedName("Issuer") public String issuer = "";
      @SerializedName("Origin") public String origin = "";
      /**
       * Keys with capitals and spaces, such as Extend Days, must match exactly because Gson sends
       * them as written; extendDays is a string, not a number.
       */
      @SerializedName("Extend Days") public String extendDays = "";
      @SerializedName("Issue Date") public String issueDate = "";
      @SerializedName("Valid Date") public String validDate = "";
    }
  }
}

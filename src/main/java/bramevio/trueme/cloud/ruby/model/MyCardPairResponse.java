/*
 * Response listing paired cards with a request id and timestamp. Each Card gives uid, name, public
 * key, and creation and last logon times as strings. cards stays null if the JSON has none.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// APIs - MyCardPair
public class MyCardPairResponse {

    public static class Card
    {
        @SerializedName("uid")
        public String uid = "";

        @SerializedName("createdAt")
        public String createdAt = "";

        @SerializedName("name")
        public String name = "";

        @SerializedName("publicKey")
        public String publicKey = "";

        @SerializedName("lastLogon")
        public String lastLogon = "";
    }

    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("timestamp")
    public int timestamp = 0;

    @SerializedName("cards")
    public Card[] cards;
}

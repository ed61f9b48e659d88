/*
 * Gson model of one address: wallet id, coin name, deposit address, a nested MelreZaBalanceCounts,
 * fee, token, share permissions and a long createdAt. Its only constructor rebuilds it from the
 * flat MelreZaAddressInfo, and the MelreZaAddressInfo constructor does the reverse.
 */
package bramevio.trueme.cloud.ruby.model.d2;

import com.google.gson.annotations.SerializedName;

public class MelreZaAddress{
  @SerializedName("wallet_id") public int wallet_id = 0;
  @SerializedName("d2_wallet_coin_name") public String d2_wallet_coin_name = "";
  @SerializedName("deposit_address") public String deposit_address = "";
  @SerializedName("counts") public MelreZaBalanceCounts counts;
  @SerializedName("transaction_fee") public int transaction_fee = 0;
  @SerializedName("currency_equivalent") public String currency_equivalent = "";
  @SerializedName("return_to") public String return_to = "";
  @SerializedName("http_hdwallet_token") public String http_hdwallet_token = "";
  @SerializedName("permissions") public MelreZaSharePermissions[] permissions;
  @SerializedName("createdAt") public long createdAt = 0L;
  @SerializedName("owner") public String owner = "";

  public MelreZaAddress(MelreZaAddressInfo info){
    // A fresh counts object is built from info.exp, valid and value; for example, exp 5, valid
    // false and value "12" give counts with value "12", valid false and exp 5. info must be
    // non-null.
    MelreZaBalanceCounts balanceCounts = new MelreZaBalanceCounts();
    balanceCounts.exp = info.exp;
    balanceCounts.valid = info.valid;
    balanceCounts.value = info.value;
    this.d2_wallet_coin_name = info.d2_wallet_coin_name;
    this.deposit_address = info.deposit_address;
    this.createdAt = info.createdAt;
    this.counts=balanceCounts;
    this.http_hdwallet_token=info.http_hdwallet_token;
    this.currency_equivalent=info.currency_equivalent;
    this.transaction_fee=info.transaction_fee;
    this.return_to=info.return_to;
    this.wallet_id = info.wallet_id;
    this.owner = info.owner;
    // The permissions array is assigned, not copied, so this address and info share it.
    this.permissions=info.melreZaSharePermissions;
  }
}

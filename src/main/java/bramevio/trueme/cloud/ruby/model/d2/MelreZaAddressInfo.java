/*
 * Flat holder that lifts the value, valid and exp of MelreZaBalanceCounts to top-level fields
 * beside the address data, so they can be read without going through the nested counts. It
 * converts to and from MelreZaAddress through their constructors.
 */
package bramevio.trueme.cloud.ruby.model.d2;

/**
 * Unannotated flat copy of MelreZaAddress.
 */
public class MelreZaAddressInfo{
  /**
   * exp, valid and value start at 0, true and empty, the same defaults as MelreZaBalanceCounts.
   */
  public int exp = 0;
  public boolean valid = true;
  public String value="";
  public String d2_wallet_coin_name="";
  public String deposit_address="";
  public String currency_equivalent = "";
  public int transaction_fee = 0;
  public String return_to = "";
  public String http_hdwallet_token = "";
  public int wallet_id = 0;
  public String owner = "";
  public long createdAt=0L;
  public MelreZaSharePermissions[] melreZaSharePermissions;

  /**
   * Inverse of the MelreZaAddress constructor: a round trip keeps every value but allocates a new
   * counts. address.counts must be non-null.
   */
  public MelreZaAddressInfo(MelreZaAddress address){
    MelreZaBalanceCounts balanceCounts = address.counts;
    this.exp = balanceCounts.exp;
    this.valid = balanceCounts.valid;
    this.value = balanceCounts.value;
    this.d2_wallet_coin_name = address.d2_wallet_coin_name;
    this.deposit_address = address.deposit_address;
    this.http_hdwallet_token = address.http_hdwallet_token;
    this.createdAt = address.createdAt;
    this.wallet_id = address.wallet_id;
    this.owner = address.owner;
    this.currency_equivalent = address.currency_equivalent;
    this.transaction_fee=address.transaction_fee;
    this.return_to=address.return_to;
    // Only the array reference is taken, so changes to its elements show through both objects.
    melreZaSharePermissions=address.permissions;
  }
}

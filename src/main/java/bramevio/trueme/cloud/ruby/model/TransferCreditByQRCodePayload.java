/*
 * Request body without SerializedName keys, so Gson writes the field names credit and
 * expireSeconds as they stand.
 */
package bramevio.trueme.cloud.ruby.model;

public class TransferCreditByQRCodePayload{
  public double credit;
  public int expireSeconds;

  public TransferCreditByQRCodePayload(double credit ,int expireSeconds){
    this.credit = credit;
    this.expireSeconds = expireSeconds;
  }
}

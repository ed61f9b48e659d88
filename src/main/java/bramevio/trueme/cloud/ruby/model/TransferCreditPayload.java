/*
 * Request body that sends credit and seconds as longs, unlike the double credit of the QR code
 * variant, plus receiveEmail.
 */
package bramevio.trueme.cloud.ruby.model;

public class TransferCreditPayload{
  public long credit;
  public long seconds;
  public String receiveEmail;


  public TransferCreditPayload(long credit, long seconds, String receiveEmail){
    this.credit = credit;
    this.seconds = seconds;
    this.receiveEmail = receiveEmail;
  }
}

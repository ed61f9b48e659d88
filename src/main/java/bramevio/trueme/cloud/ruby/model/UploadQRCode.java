/*
 * Unannotated request body, so Gson uses the field names strData, senderSignature and coin_name as
 * keys; the values come from the constructor.
 */
package bramevio.trueme.cloud.ruby.model;

public class UploadQRCode{
  public String strData;
  public String  senderSignature;
  public String coin_name;


  public UploadQRCode( String strData, String senderSignature, String coin_name){
    this.strData = strData;
    this.senderSignature = senderSignature;
    this.coin_name = coin_name;
  }
}

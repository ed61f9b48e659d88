/*
 * Holds a QR code transaction's ids, credit and expiry time, each starting empty or zero.
 */
package bramevio.trueme.model.models;

import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateQRCode;

public class CreateQRCodeInfo {
    private String transactionID = "";
    private String senderID = "";
    private int credit = 0;
    private int expireTime = 0;

    public CreateQRCodeInfo(CreateQRCode response){
    }

}

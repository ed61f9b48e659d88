/*
 * Copies the data string, sender signature and coin name from an UploadQRCode. The constructor
 * dereferences its argument, so a null argument throws.
 */
package bramevio.trueme.model.models;

import bramevio.trueme.cloud.ruby.model.UploadQRCode;

public class UploadQRCodeInfo {

    private String strData = "";

    private String senderSignature = "";

    public String coin_name = "";

    public UploadQRCodeInfo(UploadQRCode uploadQRCode){
        strData = uploadQRCode.strData;
        senderSignature = uploadQRCode.senderSignature;
        coin_name = uploadQRCode.coin_name;
    }
}

/*
 * Payload answering a credit transfer with a transfer ID, an accept flag and a QR code string, all
 * set once by the constructor.
 */
package bramevio.trueme.cloud.ruby.model;

public class ReceiveCreditResponsePayload {

    public String transferId;
    public boolean accept;
    public String qrcode;

    public ReceiveCreditResponsePayload(String transferId, boolean accept, String qrcode) {
        this.transferId = transferId;
        this.accept = accept;
        this.qrcode = qrcode;
    }

}

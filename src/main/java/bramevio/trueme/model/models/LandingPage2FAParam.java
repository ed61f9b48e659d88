/*
 * Extends the landing page parameter with the data for a 2FA landing page: the 2FA type string, a
 * notification id and the ConfirmResponse, all set by the constructor after super takes the page
 * type.
 */
package bramevio.trueme.model.models;

import bramevio.trueme.cloud.ruby.Authenication.ConfirmResponse;

public class LandingPage2FAParam extends LandingPageParam{
    private String ruby_2fa_type;
    private int notificationId;
    private ConfirmResponse confirmResponse;


    public LandingPage2FAParam(int landingPageType, int notificationId, String ruby_2fa_type, ConfirmResponse confirmResponse ) {
        super (landingPageType);
        this.notificationId = notificationId;
        this.ruby_2fa_type = ruby_2fa_type;
        this.confirmResponse = confirmResponse;
    }

    public String get2FAType() {return ruby_2fa_type;}
    public int getNotificationId() {return notificationId;}
    /**
     * confirmResponse has no setter, so it stays whatever the constructor received.
     */
    public ConfirmResponse getconfirmResponse() {return confirmResponse;}
    
    public void set2FAType(String ruby_2fa_type) {this.ruby_2fa_type = ruby_2fa_type;}
    public void setNotificationId(int notificationId) {this.notificationId = notificationId;}
}

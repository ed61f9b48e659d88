/*
 * Holds one step of an add-contact exchange between a sender account and a receiver account. The
 * step is a code such as request, approve, reject, a timeout or an acknowledgement of the
 * approval. The constructor fixes the step, each side's username, SIP account and email, the
 * sender's contact data as a JSON string, and the bAddVipInvitationAccount flag. After that, only
 * the sender username, the group name and that flag can change. The JSON_* keys equal the names of
 * the matching fields; for example, JSON_SENDER_SIP_ACCOUNT is senderSipAccount.
 */
package bramevio.trueme.model.models;

/**
 * VoipAddAccountCommand object carries the add-account request type and the sender and receiver accounts.
 */
public class VoipAddAccountCommand {

    public final static String EXT_ADD_ACCOUNT = "ext_add_account";

    public final static String JSON_TYPE = "type";
    public final static String JSON_SENDER_USER_NAME = "senderUsername";
    public final static String JSON_SENDER_SIP_ACCOUNT = "senderSipAccount";
    public final static String JSON_SENDER_EMAIL = "senderEmail";
    public final static String JSON_RECEIVER_USER_NAME = "receiverUsername";
    public final static String JSON_RECEIVER_SIP_ACCOUNT = "receiverSipAccount";
    public final static String JSON_RECEIVER_EMAIL = "receiverEmail";
    public final static String JSON_SENDER_CONTACT_JSON_STRING = "senderContactJsonString";
    public final static String JSON_ADD_VIP = "bAddVipInvitationAccount";

    // Sender request TO add contact;
    public final static int TYPE_ADD_REQUEST = 1;
    /**
     * User approve to add request account to contact.
     */
    public final static int TYPE_ADD_APPROVE = 2;
    /**
     * User reject the add account request.
     */
    public final static int TYPE_ADD_REJECT = 3;
    /**
     * Request to add a contact time out.
     */
    public final static int TYPE_ADD_REQUEST_TIMEOUT = 4;
    /**
     * Reply to an add contact request timed out.
     */
    public final static int TYPE_ADD_REPLY_TIMEOUT = 5;

    /**
     * Approval acknowledged successfully.
     */
    public final static int TYPE_ADD_APPROVE_ACK_SUCCESS = 7;
    /**
     * Approval acknowledgement failed.
     */
    public final static int TYPE_ADD_APPROVE_ACK_FAIL = 8;
    /**
     * cmd has no getter or setter in this class, so it always holds EXT_ADD_ACCOUNT.
     */
    private String cmd = EXT_ADD_ACCOUNT;
    /**
     * The constructor does not set this, so getGroupName returns null until setGroupName is
     * called.
     */
    private String group_name = null;
    /**
     * Holds one of the TYPE_* codes: 1 to 5, 7 or 8. No constant here uses 6, and the constructor
     * does not check the value.
     */
    private int type;
    private String senderUsername;
    private String senderSipAccount;
    private String senderEmail;
    private String receiverUsername;
    private String receiverSipAccount;
    private String receiverEmail;
    /**
     * The sender's contact details, kept as a raw JSON string; this class neither parses nor
     * checks it.
     */
    private String senderContactJsonString;
    private boolean bAddVipInvitationAccount;

    public VoipAddAccountCommand(int type, String senderUsername, String senderSipAccount,
                                 String senderEmail, String receiverUsername,
                                 String receiverSipAccount, String receiverEmail,
                                 String senderContactJsonString, boolean bAddVipInvitationAccount) {
        this.type = type;
        this.senderUsername = senderUsername;
        this.senderSipAccount = senderSipAccount;
        this.senderEmail = senderEmail;
        this.receiverUsername = receiverUsername;
        this.receiverSipAccount = receiverSipAccount;
        this.receiverEmail = receiverEmail;
        this.senderContactJsonString = senderContactJsonString;
        this.bAddVipInvitationAccount = bAddVipInvitationAccount;
    }

    public boolean getAddVipInvitationAccount() {
        return bAddVipInvitationAccount;
    }

    public String getGroupName() {
        return group_name;
    }

    public String getReceiverEmail() {
        return receiverEmail;
    }

    public String getReceiverSipAccount() {
        return receiverSipAccount;
    }

    public String getReceiverUsername() {
        return receiverUsername;
    }

    public String getSenderContactJsonString() {
        return senderContactJsonString;
    }

    public String getSenderEmail() {
        return senderEmail;
    }

    public String getSenderSipAccount() {
        return senderSipAccount;
    }

    public String getSenderUsername() {
        return senderUsername;
    }

    public int getType() {
        return type;
    }

    public void setAddVipInvitationAccount(boolean bAddVipInvitationAccount) {
        this.bAddVipInvitationAccount = bAddVipInvitationAccount;
    }

    public void setGroupName(String name) {
        this.group_name = name;
    }

    /**
     * Replaces only the sender username given to the constructor; the sender SIP account and email
     * keep their values.
     */
    public void setSenderUsername(String name) {
        senderUsername = name;
    }

}

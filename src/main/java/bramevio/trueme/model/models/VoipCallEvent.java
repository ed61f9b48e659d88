/*
 * Describes one incoming or outgoing call, with a code for why it ended, and turns that into a
 * notification title, body and identifier. getEndReasonString maps a reason code to localized
 * text, adding the code in parentheses for some reasons. getNotificationContentBody gets that text
 * through getVoipEndReasonString and pairs it with the other party. The other party is shown by
 * username when SwitchboardManager finds a contact for the address, and by the raw address
 * otherwise. Text comes back only when voipEvent holds one of the two VOIP_EVENT_* strings; any
 * other non-null value gives empty strings.
 */
package bramevio.trueme.model.models;

import android.content.Context;

import app.util.DebugLog;

import bramevio.trueme.model.SwitchboardManager;

import com.fiziico.r2.R;

public class VoipCallEvent {
    public static final String VOIP_END_REASON = "end_reason";
    public static final String VOIP_EVENT_CALL_INCOMING = "call_incoming";
    public static final String VOIP_EVENT_CALL_OUTGOING = "call_outgoing";

    /**
     * This code, and any code not listed below, reaches the default branch of getEndReasonString
     * and gives an empty string.
     */
    public static final int VOIP_END_UNKNOWN = -1;
    // The reason we end the call

    public static final int VOIP_END_NETWORK_ERROR = 0;
    public static final int VOIP_END_OFFER_ACT_NETWORK_ERROR = 1;
    public static final int VOIP_END_ANSWER_ACT_NETWORK_ERROR = 2;
    public static final int VOIP_END_SIGNALING_ACK_TIMEOUT = 3;
    public static final int VOIP_END_ICE_DISCONNECT = 4;

    public static final int VOIP_END_SIGNALING_ACK_KEYLOCKED = 5;

    public static final int VOIP_END_STRANGER = 6;
    public static final int VOIP_END_REMOTE_OFFLINE = 7;
    public static final int VOIP_END_RING_TIMEOUT = 8;
    public static final int VOIP_END_R2_KEY_NOT_LOGIN = 9;

    public static final int VOIP_END_CONTACT_NOT_EXIST_IN_LIST = 10;

    public static final int VOIP_END_CALLEE_IS_TALKING = 11;

    public static final int VOIP_END_USER_IS_TALKING = 12;

    public static final int VOIP_END_USER_MANUAL_HANG_UP = 13;

    public static final int VOIP_END_ACCOUNT_EXPIRED = 14;

    public static final int VOIP_END_OTHER_MANUAL_HANG_UP = 15;

    public static final int VOIP_END_INCOMING_CALL_R2_NEED_UPDATE = 16;

    public static final int VOIP_END_INCOMING_CALL_R2_NEED_PERMISSION = 17;

    public static final int VOIP_END_ACCOUNT_EXPIRED_RECEIVER = 18;

    public String voipEvent;
    public String callFrom;
    public String callTo;
    /**
     * The first constructor leaves this at 0, which is VOIP_END_NETWORK_ERROR, so such events read
     * as a network error.
     */
    public int voipEndReason;

    public ContactShortcut contactCallFrom;
    public ContactShortcut contactCallTo;
    /**
     * Starts at -1 and is only set from outside this class.
     */
    public int notificationId = -1;

    public VoipCallEvent(String callFrom,
                         String callTo,
                         String voipEvent,
                         ContactShortcut contactCallFrom,
                         ContactShortcut contactCallTo) {
        this.callFrom = callFrom;
        this.callTo = callTo;
        this.voipEvent = voipEvent;
        this.contactCallFrom = contactCallFrom;
        this.contactCallTo = contactCallTo;
    }

    public VoipCallEvent(String callFrom, String callTo, String voipEvent, int voip_end_reason,
                         ContactShortcut contactCallFrom, ContactShortcut contactCallTo) {
        this.callFrom = callFrom;
        this.callTo = callTo;
        this.voipEvent = voipEvent;
        this.voipEndReason = voip_end_reason;
        this.contactCallFrom = contactCallFrom;
        this.contactCallTo = contactCallTo;
    }

    /**
     * Returns the localized text for a reason code; context must be non-null because it is used
     * without a check. contactCallFrom only matters for codes 11 and 12, where a null contact
     * gives an empty string. Codes 0, 1, 2, 4 and 6 get their number appended; for example, reason
     * 4 gives the generic error text followed by " (4)".
     */
    public static String getEndReasonString(final Context context,
                                            final int voipEndReason,
                                            final ContactShortcut contactCallFrom) {
        String result = "";
        /* append the end reason number on the end */
        String s = " (" + String.valueOf(voipEndReason) + ")";
        switch (voipEndReason) {
            case VOIP_END_NETWORK_ERROR:
            case VOIP_END_OFFER_ACT_NETWORK_ERROR:
            case VOIP_END_ANSWER_ACT_NETWORK_ERROR:
            case VOIP_END_ICE_DISCONNECT:
                return context.getString(R.string.voip_end_reason_error) + s;

            // Code 3 appends " (0)", the network-error number, rather than its own code.
            case VOIP_END_SIGNALING_ACK_TIMEOUT:
                return context.getString(R.string.voip_end_reason_signaling_ack_timeout) + " ("
                    + String.valueOf(VOIP_END_NETWORK_ERROR) + ")";

            case VOIP_END_SIGNALING_ACK_KEYLOCKED:
                return context.getString(R.string.voip_end_reason_signaling_ack_key_locked);

            case VOIP_END_STRANGER:
                return context.getString(R.string.voip_end_reason_stranger) + s;

            case VOIP_END_REMOTE_OFFLINE:
                return context.getString(R.string.voip_end_reason_remote_offline);

            case VOIP_END_RING_TIMEOUT:
                return context.getString(R.string.voip_end_reason_ring_timeout);

            case VOIP_END_R2_KEY_NOT_LOGIN:
                return context.getString(R.string.voip_end_reason_r2_key_is_not_login);

            case VOIP_END_CONTACT_NOT_EXIST_IN_LIST:
                return context.getString(R.string.voip_end_reason_contact_not_exist_in_contact_list);

            // Both talking cases return a missed-call text only when the caller contact is known;
            // otherwise result stays empty.
            case VOIP_END_CALLEE_IS_TALKING:
                if (contactCallFrom != null) {
                    return context.getString(R.string.voip_notification_message_miss_call_To);
                }
                return result;

            case VOIP_END_USER_IS_TALKING:
                if (contactCallFrom != null) {
                    return context.getString(R.string.voip_notification_message_miss_call_from);
                }
                return result;

            case VOIP_END_USER_MANUAL_HANG_UP:
                return context.getString(R.string.voip_call_event_call_outgoing);

            case VOIP_END_ACCOUNT_EXPIRED:
                return context.getString(R.string.account_expired_message);

            case VOIP_END_OTHER_MANUAL_HANG_UP:
                return context.getString(R.string.history_call_miss);

            case VOIP_END_INCOMING_CALL_R2_NEED_UPDATE:
                return context.getString(R.string.voip_end_incoming_call_r2_need_upgrade);

            case VOIP_END_INCOMING_CALL_R2_NEED_PERMISSION:
                return context.getString(R.string.dialog_message_make_call_r2_no_permission);

            case VOIP_END_ACCOUNT_EXPIRED_RECEIVER:
                return context.getString(R.string.error_message_voip_callee_is_expired);

            default:
                return "";
        }
    }

    /**
     * Checks for a null context before calling the static mapper with this event's reason and
     * caller contact; on null it logs and returns empty.
     */
    private String getVoipEndReasonString(Context context) {
        if (null == context) {
            DebugLog.logError("VoipCallEvent", "getVoipEndReasonString: context should not be null");
            return "";
        }
        return getEndReasonString(context, this.voipEndReason, this.contactCallFrom);
    }


    /**
     * Fills the format string for the call direction with the other party and the end-reason text.
     * For example, an outgoing call to an address with no contact in SwitchboardManager's map
     * shows the address itself, while a found contact shows its username. A null voipEvent throws
     * NullPointerException, because a switch on a String dereferences it.
     */
    public String getNotificationContentBody(Context context) {
        if (context == null) {
            DebugLog.logError("VoipCallEvent", "getNotificationContentBody: context should not be null");
            return "";
        }

        switch (voipEvent) {
            case VOIP_EVENT_CALL_OUTGOING:
                // Outgoing calls name the callee, looked up by callTo; the incoming branch below
                // names the caller, looked up by callFrom.
                ContactShortcut toContact = SwitchboardManager.getInstance(context).getContactByMailFromMap(callTo);
                return context.getString(R.string.voip_call_event_notification_body_outcomming,
                                         toContact == null ? callTo : toContact.getUsername(),
                                         getVoipEndReasonString(context));
            case VOIP_EVENT_CALL_INCOMING:
                ContactShortcut fromContact = SwitchboardManager.getInstance(context).getContactByMailFromMap(callFrom);
                return context.getString(R.string.voip_call_event_notification_body_incomming,
                                         fromContact == null ? callFrom : fromContact.getUsername(),
                                         getVoipEndReasonString(context));
            default:
                return "";
        }
    }

    /**
     * Uses the same direction switch as the body, with a fixed title for each direction and no
     * contact lookup.
     */
    public String getNotificationContentTitle(Context context) {
        if (context == null) {
            DebugLog.logError("VoipCallEvent", "getNotificationContentTitle: context should not be null");
            return "";
        }

        switch (voipEvent) {
            case VOIP_EVENT_CALL_OUTGOING:
                return context.getString(R.string.voip_call_event_call_outgoing);
            case VOIP_EVENT_CALL_INCOMING:
                return context.getString(R.string.voip_call_event_call_incoming);
            default:
                return "";
        }
    }

    /**
     * Joins the parts with no separator: callFrom A, callTo B and call_incoming give
     * "ABcall_incoming", and a null part appears as the text null.
     */
    public String getNotificationRequestIdentifier() {
        return callFrom + callTo + voipEvent;
    }
}

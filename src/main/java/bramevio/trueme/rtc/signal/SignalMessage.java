/*
 * Signaling message exchanged as JSON through Jackson: type, sender, recipient, event code, string
 * payload and UUID. The two-argument constructor builds local system messages. The Jackson creator
 * builds incoming ones. The copy constructor copies a message and adds command, category, sender
 * message id, group, second category and batch id. toString gives a JSON-like string of the core
 * fields only.
 */
package bramevio.trueme.rtc.signal;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

public class SignalMessage implements IPhoneEvent {
    private UUID id;
    private Type type;
    private String from;
    private String to;
    private EventCode code;
    private String data;
    /**
     * Extra metadata set only by the copy constructor. It is null in messages made any other way.
     */
    private String messageDataCmd;
    private String messageDataCat;
    private String messageIdFromSender;
    private String groupName;
    public String messageDataCat2;
    public String messageDataBatchId;

    public enum Type {
        req, resp, sys
    };

    /**
     * Compares the recipient with account. It throws NullPointerException when to is null, as it
     * is for messages built by the two-argument constructor.
     */
    public boolean checkMySignal(String account) {
        return this.to.equals(account);
    }

    /**
     * System message: type is sys, and from, to and id stay null.
     */
    public SignalMessage(EventCode code, String data) {
        this.type = Type.sys;
        this.code = code;
        this.data = data;
    }

    @JsonCreator
    public SignalMessage(
            @JsonProperty("type") Type type,
            @JsonProperty("from") String from,
            @JsonProperty("to") String to,
            @JsonProperty("code") EventCode actionStr,
            @JsonProperty("data") String data,
            @JsonProperty("id") UUID id
    ) {
        this.from = from;
        this.to = to;
        this.type = type;
        this.code = actionStr;
        this.data = data;
        this.id = id;
    }

    /**
     * Copies the six core fields from signalMsg, which must not be null, then attaches the
     * metadata.
     */
    public SignalMessage(SignalMessage signalMsg, String msgDataCmd, String category, String msgIdFromSender, String groupname, String category2, String batchId) {
        this.from = signalMsg.from;
        this.to = signalMsg.to;
        this.type = signalMsg.type;
        this.code = signalMsg.code;
        this.data = signalMsg.data;
        this.id = signalMsg.id;
        this.messageDataCmd = msgDataCmd;
        this.messageDataCat = category;
        this.messageIdFromSender = msgIdFromSender;
        this.groupName = groupname;
        this.messageDataCat2 = category2;
        this.messageDataBatchId = batchId;
    }

    @JsonGetter("id")
    public UUID id() {
        return this.id;
    }

    @JsonGetter("type")
    public Type type() {
        return this.type;
    }

    @Override
    @JsonGetter("from")
    public String from() {
        return this.from;
    }

    @Override
    @JsonGetter("to")
    public String to() {
        return this.to;
    }

    @Override
    @JsonGetter("code")
    public EventCode code() {
        return this.code;
    }

    @Override
    @JsonGetter("data")
    public String data() {
        return this.data;
    }

    @JsonGetter("messageDataCmd")
    public String messageDataCmd() {return this.messageDataCmd;}

    @JsonGetter("messageDataCat")
    public String messageDataCat() {return this.messageDataCat;}

    @JsonGetter("messageIdFromSender")
    public String messageIdFromSender() {return this.messageIdFromSender;}

    @JsonGetter("groupName")
    public String groupName() {return this.groupName;}

    @Override
    public String toString() {
        // A null id prints as "". Other values print bare. For example, a system ack with data x
        // gives {"id":"","type":sys,"from":null,"to":null,"code":ack,"data":x}.
        return "{" +
                "\"id\":" + (this.id != null ? this.id : "\"\"") +
                ",\"type\":" + this.type +
                ",\"from\":" + this.from +
                ",\"to\":" + this.to +
                ",\"code\":" + this.code +
                ",\"data\":" + this.data +
                "}";
    }
}

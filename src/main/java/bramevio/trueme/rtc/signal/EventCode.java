/*
 * Lists the event kinds carried in the code field of signal messages. The constant names are their
 * JSON text.
 */
package bramevio.trueme.rtc.signal;

public enum EventCode {
    ack,
    offer,
    offer_ack,
    answer,
    answer_ack,
    onicecandidate,
    bye,
    speakerstatus,
    register,
    msg,
    sharefile,
    updatesession,
    error,
    keylocked,
    keyunlocked,
    remoteoffline,
    account_expired,
    account_expired_receiver,
    ok
}

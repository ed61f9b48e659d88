/*
 * Accept and reject callbacks, each receiving a request id and a user id.
 */
package app.contact.actions;

public interface ContactPairListener {
    void onAccept(String requestId, String userId);
    void onReject(String requestId, String userId);
}

/*
 * Receives the created channel IDs as an array, or a failure with no details.
 */
package bramevio.trueme.model.listeners;

public interface OnP2PCreateChannelCallback {
    void onSucceeded(String[] channelIdArray);
    void onFailed();
}

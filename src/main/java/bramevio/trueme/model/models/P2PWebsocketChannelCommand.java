/*
 * Command object that pairs the fixed p2p websocket channel cmd string with a channel ID given at
 * construction.
 */
package bramevio.trueme.model.models;

public class P2PWebsocketChannelCommand {

    public static final String P2P_WEB_SOCKET_CHANNEL = "p2p_web_socket_channel";
    public static final String JSON_CHANNEL_ID = "channelID";

    private String  cmd = P2P_WEB_SOCKET_CHANNEL;
    private String channelID;

    public P2PWebsocketChannelCommand(String channelID) {
        this.channelID = channelID;
    }

    /**
     * Returns the channelID set by the constructor; no file name is derived from it.
     */
    public String getFilename(){
        return channelID;
    }
}

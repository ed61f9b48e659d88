/*
 * Body of a command whose cmd is preset to "cmd_request_current_channel_token", carrying a
 * userItem that starts null and a currentToken that starts empty.
 */
package bramevio.trueme.model.models;

import util.AppLogger;

public class NoSolveZaRequestCurrentChannelTokenMsg {
    private static final String TAG = AppLogger.getTagPrefix() + NoSolveZaRequestCurrentChannelTokenMsg.class.getSimpleName();
    public static class CmdJsonString {
        public String cmd = "cmd_request_current_channel_token";
        public NoSolveZaUserItem.UserItem userItem;
        public String currentToken = "";
    }
}

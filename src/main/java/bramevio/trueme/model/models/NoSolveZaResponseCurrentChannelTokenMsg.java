/*
 * Body of a command whose cmd is preset to "cmd_response_current_channel_token", carrying a
 * currentToken that starts empty and a userItem that starts null.
 */
package bramevio.trueme.model.models;

import util.AppLogger;

public class NoSolveZaResponseCurrentChannelTokenMsg {
    private static final String TAG = AppLogger.getTagPrefix() + NoSolveZaResponseCurrentChannelTokenMsg.class.getSimpleName();
    public static class CmdJsonString {
        public String cmd = "cmd_response_current_channel_token";
        public String currentToken = "";
        public NoSolveZaUserItem.UserItem userItem;
    }
}

/*
 * Body of a command whose cmd is preset to "cmd_renew_channel_token", with newToken starting
 * empty.
 */
package bramevio.trueme.model.models;

import util.AppLogger;

public class NoSolveZaRenewChannelTokenMsg {
    private static final String TAG = AppLogger.getTagPrefix() + NoSolveZaRenewChannelTokenMsg.class.getSimpleName();
    public static class CmdJsonString {
        public String cmd = "cmd_renew_channel_token";
        public String newToken = "";
    }
}

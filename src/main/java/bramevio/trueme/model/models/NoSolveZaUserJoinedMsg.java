/*
 * Body of a command whose cmd is preset to "cmd_user_joined", with a userItem that starts null and
 * a response flag that starts false.
 */
package bramevio.trueme.model.models;

import util.AppLogger;

public class NoSolveZaUserJoinedMsg {
    private static final String TAG = AppLogger.getTagPrefix() + NoSolveZaUserJoinedMsg.class.getSimpleName();
    public static class CmdJsonString {
        public String cmd = "cmd_user_joined";
        public NoSolveZaUserItem.UserItem userItem;

        public boolean bResponseByWhoIsJoinedUserCmd = false;
    }
}

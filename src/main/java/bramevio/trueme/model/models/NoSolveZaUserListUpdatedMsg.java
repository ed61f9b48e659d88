/*
 * Body of a command whose cmd is preset to "cmd_user_list_updated"; userList stays null until
 * assigned.
 */
package bramevio.trueme.model.models;

import util.AppLogger;

public class NoSolveZaUserListUpdatedMsg {
    private static final String TAG = AppLogger.getTagPrefix() + NoSolveZaUserListUpdatedMsg.class.getSimpleName();
    public static class CmdJsonString {
        public String cmd = "cmd_user_list_updated";
        public NoSolveZaUserItem.UserItem[] userList;
    }
}

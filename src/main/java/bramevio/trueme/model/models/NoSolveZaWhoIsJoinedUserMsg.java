/*
 * Wraps a command payload whose cmd defaults to the who-is-joined-user command string and carries
 * a long joined uid.
 */
package bramevio.trueme.model.models;

import util.AppLogger;

public class NoSolveZaWhoIsJoinedUserMsg {

    public static class CmdJsonString {

        public String cmd = "cmd_who_is_joined_user";
        public long agoraJoinedUid;

    }

    private static final String TAG = AppLogger.getTagPrefix() + "NoSolveZaWhoIsJoinedUserMsg";
}

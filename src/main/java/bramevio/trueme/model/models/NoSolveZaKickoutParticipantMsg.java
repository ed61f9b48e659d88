/*
 * Body of a command whose cmd is preset to "cmd_kick_out_participant"; userItem stays null until
 * assigned.
 */
package bramevio.trueme.model.models;

import util.AppLogger;

public class NoSolveZaKickoutParticipantMsg {
    private static final String TAG = AppLogger.getTagPrefix() + NoSolveZaKickoutParticipantMsg.class.getSimpleName();
    public static class CmdJsonString {
        public String cmd = "cmd_kick_out_participant";
        public NoSolveZaUserItem.UserItem userItem;
    }
}

/*
 * Holds one user's role, ids, web URL, joined channel and audio state inside UserItem.
 */
package bramevio.trueme.model.models;

import util.AppLogger;

public class NoSolveZaUserItem {
    private static final String TAG = AppLogger.getTagPrefix() + NoSolveZaUserItem.class.getSimpleName();

    public static class UserItem {
        /**
         * This is the only field that starts true; the strings start empty, the numbers 0 and the
         * other flags false.
         */
        public boolean bUserNeedSpendPoints = true;
        public String userRoleName = "";
        public String userRoleAliasName = "";
        public String r2UserUid = "";
        public String webUserUid = "";

        public String webUrlString = "";

        public String agoraJoinedChannelId = "";
        public long agoraJoinedUid = 0;
        public int agoraJoinedElapsed = 0;
        public boolean bAgoraJoinedAfterInvited = false;

        public boolean bAgoraSpeakerOn = false;
        public boolean bAgoraMuted = false;
    }
}

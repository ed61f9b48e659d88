/*
 * Combines a voice room's connection and role settings with one user's state in a single mutable
 * object. The twenty-argument constructor copies the room values and derives
 * moderatorInputUserRoleNameList from Constants. No constructor or method here sets isSelf,
 * networkQualityBlueCircle, userItem or contactEmail, so they keep their defaults until assigned
 * directly. The empty constructor leaves everything at its declared default.
 */
package bramevio.trueme.model.models;

import bramevio.trueme.model.Constants;

/**
 * Same room fields and keys as NoSolveZaVoiceRoomInfo, plus isSelf, networkQualityBlueCircle,
 * userItem and contactEmail. Each string constant is the key for the field of the same name.
 */
public class NoSolveZaVoiceRoomInfoWithUserItem {
    private static final String TAG = "NoSolveZaVoiceRoomInfoWithUserItem";
    /**
     * Neither constructor changes this default.
     */
    public String roomType = "nfc_entry";
    /**
     * Both flags start false and no code in this class changes them.
     */
    public boolean isSelf = false;
    public boolean networkQualityBlueCircle = false;
    public int counts;
    public String region;
    public String appID;
    public String transaction;
    public String channel;
    public String token;
    public int uid;
    public long ttl;
    public String platform;
    public String media;

    public int agoraEncryptionMode;
    public String agoraEncryptionKey;

    public String[] moderatorInputUserRoleNameList;
    /**
     * These start empty rather than null, which matters only for the empty constructor, since the
     * full constructor overwrites them with whatever it receives, null included.
     */
    public String moderatorUserRoleName = "";
    public String moderatorUserRoleAliasName = "";
    public String moderatorAgoraUid;
    public String moderatorR2UserUid;

    public String participantUserRoleName;
    public String participantUserRoleAliasName;
    public String participantR2UserUid;
    public String participantWebUserUid;

    /**
     * createdAt is set by neither constructor and stays 0 until assigned.
     */
    public int createdAt;
    /**
     * Both start null.
     */
    public NoSolveZaUserItem.UserItem userItem;
    public String contactEmail;

    /**
     * The values are identical to NoSolveZaVoiceRoomInfo's constants, so a key written for one
     * class matches the other.
     */
    public static final String COUNTS = "counts";
    public static final String REGION = "region";
    public static final String APP_ID = "appID";
    public static final String TRANSACTION = "transaction";
    public static final String CHANNEL = "channel";
    public static final String TOKEN = "token";
    public static final String UID = "uid";
    public static final String TTL = "ttl";
    public static final String PLATFORM = "platform";
    public static final String MEDIA = "media";

    public static final String AGORA_ENCRYPT_MODE = "agoraEncryptionMode";
    public static final String AGORA_ENCRYPT_KEY = "agoraEncryptionKey";

    public static final String MODERATOR_INPUT_USER_ROLE_NAME_LIST = "moderatorInputUserRoleNameList";
    public static final String MODERATOR_USER_ROLE_NAME = "moderatorUserRoleName";
    public static final String MODERATOR_USER_ROLE_ALIAS_NAME = "moderatorUserRoleAliasName";
    public static final String MODERATOR_AGORA_UID = "moderatorAgoraUid";
    public static final String MODERATOR_R2_USER_UID = "moderatorR2UserUid";

    public static final String PARTICIPAINT_USER_ROLE_NAME = "participantUserRoleName";
    public static final String PARTICIPANT_USER_ROLE_ALIAS_NAME = "participantUserRoleAliasName";
    public static final String PARTICIPANT_R2_USER_UID = "participantR2UserUid";
    public static final String PARTICIPANT_WEB_USER_UID = "participantWebUserUid";

    public static final String CREATE_AT = "createdAt";

    /**
     * Takes the same parameters as NoSolveZaVoiceRoomInfo. Fields outside this list keep their
     * defaults.
     */
    public NoSolveZaVoiceRoomInfoWithUserItem(int counts,
                                                 String region,
                                                 String appID,
                                                 String transaction,
                                                 String channel,
                                                 String token,
                                                 int uid,
                                                 long ttl,
                                                 String platform,
                                                 String media,
                                                 int agoraEncryptionMode,
                                                 String agoraEncryptionKey,
                                                 String moderatorUserRoleName,
                                                 String moderatorUserRoleAliasName,
                                                 String moderatorAgoraUid,
                                                 String moderatorR2UserUid,
                                                 String participantUserRoleName,
                                                 String participantUserRoleAliasName,
                                                 String participantR2UserUid,
                                                 String participantWebUserUid) {

        this.counts = counts;
        this.region = region;
        this.appID = appID;
        this.transaction = transaction;
        this.channel = channel;
        this.token = token;
        this.uid = uid;
        this.ttl = ttl;
        this.platform = platform;
        this.media = media;

        this.agoraEncryptionMode = agoraEncryptionMode;
        this.agoraEncryptionKey = agoraEncryptionKey;

        // counts must be between 0 and the length of USER_ROLE_NAME_LIST: a negative value throws
        // NegativeArraySizeException, a larger one ArrayIndexOutOfBoundsException. counts 3 copies
        // entries 0 to 2, and counts 0 gives an empty array.
        moderatorInputUserRoleNameList = new String[counts];
        for (int i = 0; i < counts; i++) {
            moderatorInputUserRoleNameList[i] = Constants.USER_ROLE_NAME_LIST[i];
        }
        // The strings are stored as passed, so a null argument replaces the empty-string default.
        this.moderatorUserRoleName = moderatorUserRoleName;
        this.moderatorUserRoleAliasName = moderatorUserRoleAliasName;
        this.moderatorAgoraUid = moderatorAgoraUid;
        this.moderatorR2UserUid = moderatorR2UserUid;

        this.participantUserRoleName = participantUserRoleName;
        this.participantUserRoleAliasName = participantUserRoleAliasName;
        this.participantR2UserUid = participantR2UserUid;
        this.participantWebUserUid = participantWebUserUid;
    }

    /**
     * Leaves the numbers at 0, the flags false, the role list, userItem and contactEmail null, and
     * the moderator role name and alias empty.
     */
    public NoSolveZaVoiceRoomInfoWithUserItem() {

    }
}

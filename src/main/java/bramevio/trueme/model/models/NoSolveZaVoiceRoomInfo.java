/*
 * Holds a voice room's settings (region, app id, transaction, channel, token, uid, ttl, platform,
 * media, encryption mode and key) and the moderator's and participant's role names and ids. A
 * string constant stands beside each field. The full constructor copies each argument and builds
 * moderatorInputUserRoleNameList from Constants. The empty constructor leaves every field at its
 * declared default.
 */
package bramevio.trueme.model.models;

import bramevio.trueme.model.Constants;

public class NoSolveZaVoiceRoomInfo {
    private static final String TAG = "NoSolveZaVoiceRoomInfo";
    /**
     * Neither constructor changes this default.
     */
    public String roomType = "nfc_entry";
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
    public String moderatorUserRoleName;
    public String moderatorUserRoleAliasName;
    public String moderatorAgoraUid;
    public String moderatorR2UserUid;

    public String participantUserRoleName;
    public String participantUserRoleAliasName;
    public String participantR2UserUid;
    public String participantWebUserUid;

    /**
     * Neither constructor sets createdAt, so it stays 0 until assigned.
     */
    public int createdAt;

    /**
     * Each constant's value equals the name of a field, e.g. TTL is "ttl" and CREATE_AT is
     * "createdAt".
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


    public NoSolveZaVoiceRoomInfo(int counts,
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
        // NegativeArraySizeException, a larger one ArrayIndexOutOfBoundsException. counts 2 copies
        // entries 0 and 1, and counts 0 gives an empty array.
        moderatorInputUserRoleNameList = new String[counts];
        for (int i = 0; i < counts; i++) {
            moderatorInputUserRoleNameList[i] = Constants.USER_ROLE_NAME_LIST[i];
        }
        // The strings are stored as passed, null included.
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
     * Leaves counts, uid, ttl and the encryption mode at 0, the role list null, and every string
     * null except roomType.
     */
    public NoSolveZaVoiceRoomInfo() {

    }
}

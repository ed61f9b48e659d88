/*
 * Holds one contact's account data as a Serializable value, built from a ContactShortcut, from an
 * Account, from explicit values or from field defaults alone. The int type code records how the
 * contact was added and drives the type predicates and isEditable. The photo is kept as a Base64
 * string of PNG bytes, which setPhotoBitmap and getPhotoBitmap convert to and from a Bitmap.
 * isSameDomainUserToken compares this contact's email domain with that of the signed-up user held
 * by SharedPrefManager.
 */
package bramevio.trueme.database.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import bramevio.trueme.cloud.ruby.model.Account;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.ContactShortcut;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

public class AccountItem implements Serializable {
    // account type
    public static final int TYPE_IMPORT = 0;
    /**
     * Codes stored in type; only TYPE_IMPORT, TYPE_ADD_APPROVE, TYPE_RR2 and TYPE_R9 have a
     * predicate below.
     */
    public static final int TYPE_ADD_REQUEST = 1;
    public static final int TYPE_ADD_APPROVE = 2;
    public static final int TYPE_ADD_REJECT = 3;
    public static final int TYPE_ADD_BE_REQUESTED = 6;
    public static final int TYPE_R2_DROP = 9;
    public static final int TYPE_R9 = 10;
    public static final int TYPE_RR2 = 11;

    /**
     * Default uid for an item whose user is not known.
     */
    public static final String UNSPECIFIED_UID = "-1";
    /**
     * Default domainId, marking a contact outside any enterprise domain.
     */
    public static final String NOT_ENTERPRISE_DOMAIN = "0";

    /**
     * Stays 0 until setId is called; none of the constructors assign it.
     */
    private long id = 0;
    private int type = TYPE_IMPORT;
    private String uid = UNSPECIFIED_UID; // user id
    private String domainId = NOT_ENTERPRISE_DOMAIN;
    private String username = "";
    private String sipAccount = "";
    private String email = "";
    private String group_name = "";
    private String photo = "";
    private String publicKey = "";
    private boolean keyValid = false;
    private String photoBitmapString = null; // Base64-encoded PNG of the photo
    private String mAppPlatform = "";
    private String mAppVersion = "";
    private String mAliasName = "";
    private long mLastMsgReceiveTime;
    private long mLastHistoryReadTime;
    private String mLastLagItemJsonString;
    private long mLastLogCreated;
    private boolean autoDeleteMsgEnable = false;
    private long autoDeleteMsgTimestamp;
    private int r9SupportType = 1;
    private int accountHeadIndex = 0;
    private long mMissCallTime;
    private String rr2FilePath = "";
    private String twitterData = "";
    private int fanCounts = 0;

    /**
     * Copies the shortcut's values through the setters, so uid, domainId and the other fields take
     * whatever the shortcut returns in place of their defaults. id, alias name, last log time,
     * auto-delete timestamp and missed call time keep their defaults.
     */
    public AccountItem(ContactShortcut item) {
        setType(item.getType());
        setUid(item.getUid());
        setDomainId(item.getDomainId());
        setUsername(item.getUsername());
        setSipAccount(item.getSipAccount());
        setEmail(item.getEmail());
        setPhoto(item.getPhoto());
        setPublicKey(item.getPublicKey());
        setKeyValid(item.isKeyValid());
        setPhotoBitmapString(item.getPictureBitmapJsonString());
        setLastLagItemJsonString(item.getLastLagItemJsonString());
        setLastHistoryReadTime(item.getLastHistoryReadTime());
        // The shortcut's last unread-history time is what fills the last message receive time.
        setLastMsgReceiveTime(item.getLastHistoryUnReadTime());
        setAppPlatform(item.getAppPlatform());
        setAppVersion(item.getAppVersion());
        setAccountHeadIndex(item.getAccountHeadIndex());
        setAutoDeleteMsgEnable(item.getAutoDeleteMsgEnable());
        setRR2FilePath(item.getRR2FilePath());
        setTwitterData(item.getTwitterData());
        setFanCounts(item.getFanCounts());
        setGroupName(item.getGroupName());
        setR9SupportType(item.getR9SupportType());
    }

    /**
     * Reads the Account's fields directly; type stays TYPE_IMPORT, and the photo bitmap,
     * timestamps, counters and file path keep their defaults.
     */
    public AccountItem(Account account) {
        uid = account.mUid;
        domainId = account.mDomainId;
        username = account.mUsername;
        sipAccount = account.mSipAccount;
        email = account.mEmail;
        photo = account.mPhoto;
        publicKey = account.mPublicKey;
        keyValid = account.mKeyValid;
        mAppPlatform = account.mAppPlatform;
        mAppVersion = account.mAppVersion;
        mAliasName = account.mAliasName;
        group_name = account.group_name;
    }

    /**
     * Sets the identity and profile fields only; group name, photo bitmap, timestamps, counters
     * and file path keep their declared defaults.
     */
    public AccountItem(int type, String uid, String domainId, String username, String sipAccount, String email,
                       String photo, String publicKey, boolean keyValid, String appPlatform, String appVersion,
                       String aliasName) {
        this.type = type;
        this.uid = uid;
        this.domainId = domainId;
        this.username = username;
        this.sipAccount = sipAccount;
        this.email = email;
        this.photo = photo;
        this.publicKey = publicKey;
        this.keyValid = keyValid;
        mAppPlatform = appPlatform;
        mAppVersion = appVersion;
        this.mAliasName = aliasName;
    }

    /**
     * Leaves every field at its declared default, such as type TYPE_IMPORT and uid
     * UNSPECIFIED_UID.
     */
    public AccountItem() {

    }

    public boolean isTypeImport() {
        return type == TYPE_IMPORT;
    }

    public boolean isTypeApprove() {
        return type == TYPE_ADD_APPROVE;
    }

    public boolean isTypeRR2Contact() {
        return type == TYPE_RR2;
    }

    /**
     * Tests the type code, not r9SupportType; a TYPE_IMPORT contact returns false whatever
     * r9SupportType holds.
     */
    public boolean isR9Support() {
        return type == TYPE_R9;
    }

    /**
     * True only for imported contacts with no alias, and TextUtils.isEmpty counts a null alias as
     * empty. For example, type 0 with alias "" gives true, while type 2, or any non-empty alias,
     * gives false.
     */
    public boolean isEditable() {
        return isTypeImport() && TextUtils.isEmpty(mAliasName);
    }

    /**
     * Requires the signed-up contact's email to hold text after an '@'. split drops trailing empty
     * parts, so an email such as "a@" or one with no '@' leaves no index 1, and this line throws
     * before the checks below run.
     */
    public boolean isSameDomainUserToken() {
        String loginUserDomain = SharedPrefManager.getInstance().loadSignUpContact().
                getEmail().split("@")[1];

        if (TextUtils.isEmpty(loginUserDomain)) return false;
        if (TextUtils.isEmpty(email)) return false;
        // Splits again so that a contact email lacking a domain part returns false rather than
        // throwing.
        String[] emailParts = email.split("@");
        if (emailParts.length < 2 || TextUtils.isEmpty(emailParts[1])) return  false;

        // The "r9" test is case-sensitive while the domain match is not. For example, contact
        // domain "r9x" against user domain "R9X" gives true, but contact domain "R9X" against user
        // domain "r9x" gives false.
        return (email.split("@")[1].contains("r9") &&
                loginUserDomain.equalsIgnoreCase(email.split("@")[1]));
    }

    public void setAutoDeleteMsgEnable(boolean enable) {
        autoDeleteMsgEnable = enable;
    }

    public boolean getAutoDeleteMsgEnable() {
        return autoDeleteMsgEnable;
    }

    public void setAutoDeleteMsgTimestamp(long timestamp) {
        autoDeleteMsgTimestamp = timestamp;
    }

    public long getAutoDeleteMsgTimestamp() {
        return autoDeleteMsgTimestamp;
    }

    public void setLastLagItemJsonString(String lastLagItemJsonString) {
        mLastLagItemJsonString = lastLagItemJsonString;
    }

    public String getLastLagItemJsonString() {
        return mLastLagItemJsonString;
    }

    public void setLastHistoryReadTime(long time) {
        mLastHistoryReadTime = time;
    }

    public long getLastHistoryReadTime() {
        return mLastHistoryReadTime;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setSipAccount(String sipAccount) {
        this.sipAccount = sipAccount;
    }

    public String getSipAccount() {
        return sipAccount;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public String getGroupName() {
        return group_name;
    }

    public void setGroupName(String group_name) {
        this.group_name = group_name;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public boolean isKeyValid() {
        return keyValid;
    }

    public void setKeyValid(boolean keyValid) {
        this.keyValid = keyValid;
    }

    public String getPublicKey() {
        return publicKey;
    }

    /**
     * Stores the string as given, with no check that it is valid Base64; getPhotoBitmap decodes it
     * later.
     */
    public void setPhotoBitmapString(String photoString) {
        photoBitmapString = photoString;
    }

    public String getPhotoBitmapString() {
        return photoBitmapString;
    }

    /**
     * A null bitmap returns early and leaves any stored string in place rather than clearing it.
     * PNG is lossless, so the quality value 100 has no effect, and Base64.DEFAULT inserts line
     * breaks that decode accepts.
     */
    public void setPhotoBitmap(Bitmap photo) {
        if (photo == null) return;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, buf);
        photoBitmapString = Base64.encodeToString(buf.toByteArray(), Base64.DEFAULT);
    }

    public Bitmap getPhotoBitmap() {
        // Returns null when no photo is stored. BitmapFactory also returns null if the bytes are
        // not a decodable image, and malformed Base64 makes decode throw IllegalArgumentException.
        if (photoBitmapString == null) return null;
        byte[] byteArray = Base64.decode(photoBitmapString, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
    }

    public void setAppPlatform(String platform) {
        mAppPlatform = platform;
    }

    public String getAppPlatform() {
        return mAppPlatform;
    }

    public void setAppVersion(String version) {
        mAppVersion = version;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public void setAliasName(String aliasName) {
        mAliasName = aliasName;
    }

    public String getAliasName() {
        return mAliasName;
    }

    public void setLastLogCreated(long time) {
        mLastLogCreated = time;
    }

    public long getLastLogCreated() {
        return mLastLogCreated;
    }

    public void setLastMsgReceiveTime(long time) {
        mLastMsgReceiveTime = time;
    }

    public long getLastMsgReceiveTime() {
        return mLastMsgReceiveTime;
    }

    public void setAccountHeadIndex(int index) {
        accountHeadIndex = index;
    }

    public int getAccountHeadIndex() {
        return accountHeadIndex;
    }

    /**
     * Independent of the type code; changing it does not change what isR9Support returns.
     */
    public void setR9SupportType(int type) {
        r9SupportType = type;
    }

    public int getR9SupportType() {
        return r9SupportType;
    }

    public void setmMissCallTime(long time) {
        mMissCallTime = time;
    }

    public long getmMissCallTime() {
        return mMissCallTime;
    }

    /**
     * Only the ContactShortcut constructor copies a path; the other constructors leave the empty
     * default.
     */
    public void setRR2FilePath(String filePath) { rr2FilePath = filePath; }

    public String getRR2FilePath() { return rr2FilePath; }

    public void setTwitterData(String twitterData) { this.twitterData = twitterData; }

    public String getTwitterData() { return twitterData; }

    /**
     * Starts at 0 and changes only through this setter, which the ContactShortcut constructor also
     * uses.
     */
    public void setFanCounts(int fanCount) { fanCounts = fanCount; }

    public int getFanCounts() { return fanCounts; }
}

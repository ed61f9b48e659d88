/*
 * Models one contact as a bag of identity, key, app platform and history fields, with typed
 * request states. Instances are built from constructors, from an AccountItem, by cloning or from
 * JSON, and can be written back to JSON. The JSON round trip carries only a subset of fields, all
 * as strings. The photo bitmap is kept as a Base64 PNG string and decoded on demand. Helper checks
 * decide upgrade notices, upload TTL and domain or self matches, the last two against the
 * signed-up contact loaded from SharedPrefManager.
 */
package bramevio.trueme.model.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import bramevio.trueme.database.model.AccountItem;
import bramevio.trueme.model.SharedPrefManager;

import util.AppLogger;
import util.FileUtils;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactShortcut {
    private static final String TAG = "ContactShortcut";

    /**
     * Compared against the TYPE_ constants below by the isType checks; isTypeValid accepts only 0,
     * 2 and 10.
     */
    private int mType = 0; // 0: import, 1: add request, 2: approve, 3: reject, 9: r2 drop
    private String mUid = "-1"; // -1 indicate that do not find any contact
    private String mDomainId = "0"; // 0 for non-enterprise account
    private String mUsername = "";
    private String mAliasName = "";
    private String group_name = "";
    private String mSipAccount = "";
    private String mEmail = "";
    private String mPhoto = "";
    private String mPublicKey = "";
    private boolean mKeyValid = false;
    private long mLastLogCreated = 0;
    private long mLastHistoryReadTime = 0;
    private long mLastHistoryUnReadTime = 0;
    private long mLastMissCallTime = 0;
    private long mMissCallTime = 0;
    private String mLastLagItemJsonString;
    private long mAutoDeleteMsgTimestamp = 0;
    private boolean mAutoDeleteMsgEnable = false;
    private int mAccountHeadIndex = 1;
    /**
     * Base64 text of PNG bytes written by setPictureBitmap and read back by getPictureBitmap; null
     * means no picture has been set.
     */
    private String mPictureBitmapJsonString;
    /**
     * Starts at -1 and is copied by cloneContactShortcut, but it is not part of the JSON form.
     */
    private int mShortcut = -1;
    private int mFanCounts = 0;
    private String mTwitterData;
    private String mAppPlatform = "";
    private String mAppVersion = "";
    private String mRR2FilePath;
    /**
     * Defaults to 1 here, but getContactShortcutFromJson uses optInt, so a missing tag yields 0
     * instead.
     */
    private int r9SupportType = 1;

    /**
     * Codes 6, 10 and 11 are valid type values as well, though the field comment above lists only
     * the first five.
     */
    public static final int TYPE_IMPORT = 0;
    public static final int TYPE_ADD_REQUEST = 1;
    public static final int TYPE_ADD_APPROVE = 2;
    public static final int TYPE_ADD_REJECT = 3;
    public static final int TYPE_R2_DROP = 9;
    public static final int TYPE_R9_SUPPORT = 10;
    public static final int TYPE_RR2 = 11;
    public static final int TYPE_ADD_BE_REQUESTED = 6;

    public static final String UNSPECIFIED_UID = "-1"; // -1 indicate that do not find any contact
    public static final String NOT_ENTERPRISE_DOMAIN = "0"; // 0 for non-enterprise account

    // for constant json tag
    public static final String TYPE = "type";
    /**
     * getContactShortcutJsonString writes every tag as a string value, so readers must parse
     * numbers and booleans back from text.
     */
    public static final String UID = "uid";
    public static final String DOMAIN_ID = "domainId";
    public static final String USER_NAME = "username";
    public static final String SIP_ACCOUNT = "sipAccount";
    public static final String EMAIL = "email";
    public static final String PHOTO_STRING = "photoString";
    public static final String PUBLIC_KEY = "publicKey";
    public static final String KEY_VALID = "keyValid";
    public static final String APP_PLATFORM = "appPlatform";
    public static final String APP_VERSION = "appVersion";
    public static final String AUTO_DELETE = "autoDelete";
    public static final String ACCOUNT_HEAD_INDEX = "accountHeadIndex";
    public static final String RR2_FILE_PATH = "rr2FilePath";
    public static final String V2_MY_TEAM_GROUP_NAME = "group_name";
    public static final String R9_SUPPORT_TYPE = "r9SupportType";

    /**
     * Only this constructor sets mMissCallTime; the other constructors leave it at 0.
     */
    public ContactShortcut(int type, String uid, String domainId, String username, String sipAccount,
                           String email, String photo, String publicKey, boolean keyValid, long missCallTime,
                           String appPlatform, String appVersion) {
        mType = type;
        mUid = uid;
        mDomainId = domainId;
        mUsername = username;
        mSipAccount = sipAccount;
        mEmail = email;
        mPhoto = photo;
        mPublicKey = publicKey;
        mKeyValid = keyValid;
        mMissCallTime = missCallTime;
        mAppPlatform = appPlatform;
        mAppVersion = appVersion;

        // set default for the property not setting
        mAutoDeleteMsgEnable = false;
    }

    /**
     * Leaves mAutoDeleteMsgEnable false and mMissCallTime 0 from the field initializers.
     */
    public ContactShortcut(int type, String uid, String domainId, String username, String sipAccount,
                           String email, String photo, String publicKey, boolean keyValid, String appPlatform,
                           String appVersion) {
        mType = type;
        mUid = uid;
        mDomainId = domainId;
        mUsername = username;
        mSipAccount = sipAccount;
        mEmail = email;
        mPhoto = photo;
        mPublicKey = publicKey;
        mKeyValid = keyValid;
        mAppPlatform = appPlatform;
        mAppVersion = appVersion;
    }

    public ContactShortcut(int type, String uid, String domainId, String username, String sipAccount,
                           String email, String photo, String publicKey, boolean keyValid, String appPlatform,
                           String appVersion, boolean autoDeleteMsgEnable) {
        mType = type;
        mUid = uid;
        mDomainId = domainId;
        mUsername = username;
        mSipAccount = sipAccount;
        mEmail = email;
        mPhoto = photo;
        mPublicKey = publicKey;
        mKeyValid = keyValid;
        mAppPlatform = appPlatform;
        mAppVersion = appVersion;
        mAutoDeleteMsgEnable = autoDeleteMsgEnable;
    }

    /**
     * Keeps every field initializer default; getContactShortcutFromJson fills the fields directly
     * after this.
     */
    public ContactShortcut() {
    }

    /**
     * Transfer AccountItem object to ContactShortcut object
     * @param contactItem
     */
    public ContactShortcut(AccountItem contactItem) {
        // for default value
        mType = 0;
        // These assignments repeat the field initializer values, so any field the AccountItem copy
        // below does not touch keeps its default.
        mUid = UNSPECIFIED_UID;
        mDomainId = NOT_ENTERPRISE_DOMAIN;
        mUsername = "";
        mAliasName = "";
        group_name = "";
        mSipAccount = "";
        mEmail = "";
        mPhoto = "";
        mPublicKey = "";
        mKeyValid = false;
        mLastLogCreated = 0;
        mLastHistoryReadTime = 0;
        mLastHistoryUnReadTime = 0;
        mLastMissCallTime = 0;
        mMissCallTime = 0;
        mAutoDeleteMsgTimestamp = 0;
        mAutoDeleteMsgEnable = false;
        mAccountHeadIndex = 1;
        mFanCounts = 0;
        mAppPlatform = "";
        mAppVersion = "";
        r9SupportType = 1;

        // transfer to ContactShortcut object
        setType(contactItem.getType());
        setUid(contactItem.getUid());
        setDomainId(contactItem.getDomainId());
        setUsername(contactItem.getUsername());
        setSipAccount(contactItem.getSipAccount());
        setEmail(contactItem.getEmail());
        setPhoto(contactItem.getPhoto());
        setPublicKey(contactItem.getPublicKey());
        setKeyValid(contactItem.isKeyValid());
        // The last log item is copied only when non-empty, so an empty or null source leaves the
        // field null.
        if (!TextUtils.isEmpty(contactItem.getLastLagItemJsonString()))
            setLastLagItemJsonString(contactItem.getLastLagItemJsonString());
        setLastHistoryReadTime(contactItem.getLastHistoryReadTime());
        setAppPlatform(contactItem.getAppPlatform());
        setAppVersion(contactItem.getAppVersion());
        setAccountHeadIndex(contactItem.getAccountHeadIndex());
        setAutoDeleteMsgEnable(contactItem.getAutoDeleteMsgEnable());
        setLastLogCreated(contactItem.getLastLogCreated());
        // setPictureBitmap returns early on a null bitmap, so a contact without a photo keeps a
        // null picture string.
        setPictureBitmap(contactItem.getPhotoBitmap());
        // The unread time is filled from the account item's last message receive time, not from a
        // field of the same name.
        setLastHistoryUnReadTime(contactItem.getLastMsgReceiveTime());
        setAliasName(contactItem.getAliasName());
        setR9SupportType(contactItem.getR9SupportType());
        setRR2FilePath(contactItem.getRR2FilePath());
        setTwitterData(contactItem.getTwitterData());
        setFanCounts(contactItem.getFanCounts());
        setGroupName(contactItem.getGroupName());
    }

    /**
     * Copies through the eleven-argument constructor plus a few setters. Alias, group name, auto
     * delete, head index, R9 type, RR2 path, Twitter data, fan counts and miss call times are not
     * copied, so the copy keeps their defaults.
     */
    public static ContactShortcut cloneContactShortcut(ContactShortcut contactShortcut) {
        ContactShortcut sourceContactShort = new ContactShortcut(contactShortcut.getType(), contactShortcut.getUid(),
                contactShortcut.getDomainId(), contactShortcut.getUsername(),
                contactShortcut.getSipAccount(), contactShortcut.getEmail(),
                contactShortcut.getPhoto(), contactShortcut.getPublicKey(),
                contactShortcut.isKeyValid(), contactShortcut.getAppPlatform(),
                contactShortcut.getAppVersion());
        
        sourceContactShort.setShortcut(contactShortcut.getShortcut());
        // The picture is decoded from Base64 and then re-encoded as PNG. If the source has no
        // picture, the null bitmap is ignored and the copy keeps a null string.
        sourceContactShort.setPictureBitmap(contactShortcut.getPictureBitmap());
        sourceContactShort.setLastLogCreated(contactShortcut.getLastLogCreated());
        if (!TextUtils.isEmpty(contactShortcut.getLastLagItemJsonString()))
            sourceContactShort.setLastLagItemJsonString(contactShortcut.getLastLagItemJsonString());
        sourceContactShort.setLastHistoryReadTime(contactShortcut.getLastHistoryReadTime());
        sourceContactShort.setLastHistoryUnReadTime(contactShortcut.getLastHistoryUnReadTime());
        
        return sourceContactShort;
    }

    /**
     * Any exception is logged and makes the method return null, so callers must handle null. This
     * covers malformed JSON, a null string and a non-numeric type. Fields outside the JSON tags
     * keep the no-arg defaults.
     */
    public static ContactShortcut getContactShortcutFromJson(String jsonString) {
        ContactShortcut contactItem = new ContactShortcut();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // optString gives "" for a missing tag, and parseInt("") throws, so a missing type
            // makes the whole parse return null.
            contactItem.mType = Integer.parseInt(jsonObject.optString(TYPE));
            contactItem.mUid = jsonObject.optString(UID);
            contactItem.mDomainId = jsonObject.optString(DOMAIN_ID);
            contactItem.mUsername = jsonObject.optString(USER_NAME);
            contactItem.mSipAccount = jsonObject.optString(SIP_ACCOUNT);
            contactItem.mEmail = jsonObject.optString(EMAIL);
            contactItem.mPhoto = jsonObject.optString(PHOTO_STRING);
            contactItem.mPublicKey = jsonObject.optString(PUBLIC_KEY);
            // Boolean.valueOf is true only for "true" in any case; a missing tag or any other text
            // gives false.
            contactItem.mKeyValid = Boolean.valueOf(jsonObject.optString(KEY_VALID));
            contactItem.mAppPlatform = jsonObject.optString(APP_PLATFORM);
            contactItem.mAppVersion = jsonObject.optString(APP_VERSION);
            contactItem.mAutoDeleteMsgEnable = Boolean.valueOf(jsonObject.optString(AUTO_DELETE));
            // optInt also parses a numeric string, so the written "3" reads back as 3; a missing
            // tag gives 0.
            contactItem.mAccountHeadIndex = jsonObject.optInt(ACCOUNT_HEAD_INDEX);
            contactItem.mRR2FilePath = jsonObject.optString(RR2_FILE_PATH);
            contactItem.group_name = jsonObject.optString(V2_MY_TEAM_GROUP_NAME);
            contactItem.r9SupportType = jsonObject.optInt(R9_SUPPORT_TYPE);

            if (contactItem.mUid == null)
                throw new Exception("getContactShortcutFromJson parsing error");
        } catch (Exception exception) {
            AppLogger.logError(TAG, "getContactShortcutFromJson exception = " + exception.toString());
            return null;
        }

        return contactItem;
    }

    /**
     * Each value passes through String.valueOf. A null field, such as an RR2 path that was never
     * set, is written as the text "null", and the parser reads it back as that text.
     */
    public String getContactShortcutJsonString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(TYPE, String.valueOf(mType));
            jsonObject.put(UID, String.valueOf(mUid));
            jsonObject.put(DOMAIN_ID, String.valueOf(mDomainId));
            jsonObject.put(USER_NAME, String.valueOf(mUsername));
            jsonObject.put(SIP_ACCOUNT, String.valueOf(mSipAccount));
            jsonObject.put(EMAIL, String.valueOf(mEmail));
            jsonObject.put(PHOTO_STRING, String.valueOf(mPhoto));
            jsonObject.put(PUBLIC_KEY, String.valueOf(mPublicKey));
            jsonObject.put(KEY_VALID, String.valueOf(mKeyValid));
            jsonObject.put(APP_PLATFORM, String.valueOf(mAppPlatform));
            jsonObject.put(APP_VERSION, String.valueOf(mAppVersion));
            jsonObject.put(AUTO_DELETE, String.valueOf(mAutoDeleteMsgEnable));
            jsonObject.put(ACCOUNT_HEAD_INDEX, String.valueOf(mAccountHeadIndex));
            jsonObject.put(RR2_FILE_PATH, String.valueOf(mRR2FilePath));
            jsonObject.put(V2_MY_TEAM_GROUP_NAME, String.valueOf(group_name));
            jsonObject.put(R9_SUPPORT_TYPE, String.valueOf(r9SupportType));
        } catch (JSONException exception) {
            AppLogger.logError(TAG, "getContactShortcutJsonString exception = " + exception.toString());
        }

        return jsonObject.toString();
    }

    /**
     * Returns 720 only for an iOS contact whose version is non-empty and not "NA", ignoring case.
     * For example "iOS"/"2.4" gives 30 * 24 = 720, while "ios"/"NA", any Android contact, an empty
     * platform or another platform gives null.
     */
    public Integer getFileUploaderExpiredTimeTTL() {
        if (TextUtils.isEmpty(mAppPlatform))
            return null;

        if (mAppPlatform.equalsIgnoreCase("android"))
            return null;
        else if (mAppPlatform.equalsIgnoreCase("ios")) {
            if (TextUtils.isEmpty(mAppVersion))
                return null;
            if (mAppVersion.equalsIgnoreCase("NA"))
                return null;
            return 30 * 24; // 720
        } else // unknown platform, just support Android & iOS
            return null;
    }

    /**
     * BitmapFactory.decodeByteArray returns null when the decoded bytes are not an image, so
     * callers get null in that case as well.
     */
    public Bitmap getPictureBitmap() {
        if (mPictureBitmapJsonString == null)
            return null;

        byte[] decodedBytes = Base64.decode(mPictureBitmapJsonString, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    public boolean isMyTeam() {
        // True only when the part returned by FileUtils.getNameAfterColon is non-empty and the
        // whole group name contains "v2org".
        if (!TextUtils.isEmpty(FileUtils.getNameAfterColon(group_name)) && group_name.contains("v2org"))
            return  true;
        else
            return false;
    }

    /**
     * An empty platform or version always returns true. iOS returns true only for version "NA".
     * Android takes the piece after the first "-" as a number and returns false only above 220:
     * "5.0-221" gives false, while "5.0-220", "5.0" and "5.0-x" give true. Any other platform
     * returns true.
     */
    public boolean isNeedNotifyUpgradeR2App() {
        // check platform and app version
        if (TextUtils.isEmpty(mAppPlatform))
            return true;
        if (TextUtils.isEmpty(mAppVersion))
            return true;

        // check platform Android or iOS
        if (mAppPlatform.equalsIgnoreCase("ios")) {
            if (!mAppVersion.equalsIgnoreCase("NA"))
                return false;
            else
                return true;
        } else if (mAppPlatform.equalsIgnoreCase("android")) {
            // check version
            String[] splittoArray = mAppVersion.split("-");
            // Without this check, a version with no "-" would index past the array at
            // splittoArray[1].
            if (splittoArray.length < 2) // DO_NOT_REMOVE_THIS_CHECK_BECAUSE_APP_CRASH_WILL_HAPPEN!
                return true;

            // check R2VerCode
            int R2VerCode;
            try {
                R2VerCode = Integer.parseInt(splittoArray[1]);
            } catch (NumberFormatException e) {
                AppLogger.logError(TAG, "isNeedNotifyUpgradeR2App: parseInt exception");
                return true;
            }

            if (R2VerCode <= 220)
                return true;
        } else { // unknown platform, just support Android & iOS
            return true;
        }

        return false;
    }

    public boolean isSameDomain(String targetEmail) {
        if (!TextUtils.isEmpty(getEmail())) {
            AppLogger.logDebug(TAG, "selfContact, email = " + getEmail());

            if (TextUtils.isEmpty(getEmail().split("@")[1]))
                return false;
            if (getEmail().split("@")[1].equalsIgnoreCase(targetEmail.split("@")[1])) {
                return true;
            }
        }

        return false;
    }

    public boolean isSameDomainUserToken() {
        // The own domain comes from the signed-up contact, so that contact must be loaded and its
        // email must contain "@" before this call.
        String selfAccountDomain = SharedPrefManager.getInstance().loadSignUpContact().getEmail().split("@")[1];
        if (TextUtils.isEmpty(selfAccountDomain))
            return false;
        if (TextUtils.isEmpty(mEmail))
            return false;
        if (TextUtils.isEmpty(mEmail.split("@")[1]))
            return false;
        if (mEmail.split("@")[1].contains("r9")) {
            if (selfAccountDomain.equalsIgnoreCase(mEmail.split("@")[1])) {
                return true;
            }
        }

        return false;
    }

    public boolean isSelfContact() {
        // A missing signed-up contact is logged and treated as not self. Otherwise the two emails
        // are compared ignoring case.
        ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
        if (selfContact == null) {
            AppLogger.logError(TAG, "isSelfContact: selfContact is null");
            return false;
        }

        if (selfContact.getEmail().equalsIgnoreCase(mEmail)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null bitmap is ignored and leaves the previous picture string. Otherwise the bitmap is
     * stored as Base64 of its PNG bytes, which getPictureBitmap reverses.
     */
    public void setPictureBitmap(Bitmap bitmap) {
        if (bitmap == null)
            return;

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] bytes = byteArrayOutputStream.toByteArray();
        String encodedString = Base64.encodeToString(bytes, Base64.DEFAULT);

        mPictureBitmapJsonString = encodedString;
    }

    /**
     * return account head index
     *
     * @return
     */
    public int getAccountHeadIndex() {
        return mAccountHeadIndex;
    }

    /**
     * return alias name
     *
     * @return
     */
    public String getAliasName() {
        return mAliasName;
    }

    /**
     * return app platform
     *
     * @return
     */
    public String getAppPlatform() {
        return mAppPlatform;
    }

    /**
     * return app version
     *
     * @return
     */
    public String getAppVersion() {
        return mAppVersion;
    }

    /**
     * return auto delete message enable
     *
     * @return
     */
    public boolean getAutoDeleteMsgEnable() {
        return mAutoDeleteMsgEnable;
    }

    /**
     * return auto delete message timestamp.
     *
     * @return
     */
    public long getAutoDeleteMsgTimestamp() {
        return mAutoDeleteMsgTimestamp;
    }

    /**
     * return domain id
     *
     * @return
     */
    public String getDomainId() {
        return mDomainId;
    }

    /**
     * return email
     *
     * @return
     */
    public String getEmail() {
        return mEmail;
    }

    /**
     * return fan counts
     *
     * @return
     */
    public int getFanCounts() {
        return mFanCounts;
    }

    /**
     * return group name
     *
     * @return
     */
    public String getGroupName() {
        // The same field drives isMyTeam and is written under the "group_name" JSON tag.
        return group_name;
    }

    /**
     * return last history read time
     *
     * @return
     */
    public long getLastHistoryReadTime() {
        return mLastHistoryReadTime;
    }

    /**
     * return last history unread time
     *
     * @return
     */
    public long getLastHistoryUnReadTime() {
        // When built from an AccountItem, this holds that item's last message receive time.
        return mLastHistoryUnReadTime;
    }

    /**
     * return last log item json string
     *
     * @return
     */
    public String getLastLagItemJsonString() {
        return mLastLagItemJsonString;
    }

    /**
     * return last log created
     *
     * @return
     */
    public long getLastLogCreated() {
        return mLastLogCreated;
    }

    /**
     * return photo
     *
     * @return
     */
    public String getPhoto() {
        return mPhoto;
    }

    /**
     * return picture bitmap json string
     *
     * @return
     */
    public String getPictureBitmapJsonString() {
        return mPictureBitmapJsonString;
    }

    /**
     * return public key
     *
     * @return
     */
    public String getPublicKey() {
        return mPublicKey;
    }

    /**
     * return R9 support type
     *
     * @return
     */
    public int getR9SupportType() {
        return r9SupportType;
    }

    /**
     * return rr2 file path
     *
     * @return
     */
    public String getRR2FilePath() {
        // Null until set or parsed from JSON; when unset, the JSON form writes it as the text
        // "null".
        return mRR2FilePath;
    }

    /**
     * return shortcut
     *
     * @return
     */
    public int getShortcut() {
        // -1 by default; the value is carried by cloning only, not by JSON.
        return mShortcut;
    }

    /**
     * return sip account
     *
     * @return
     */
    public String getSipAccount() {
        return mSipAccount;
    }

    /**
     * return twitter data
     *
     * @return
     */
    public String getTwitterData() {
        return mTwitterData;
    }

    /**
     * return type
     *
     * @return
     */
    public int getType() {
        return mType;
    }

    /**
     * return uid
     *
     * @return
     */
    public String getUid() {
        return mUid;
    }

    /**
     * return user name
     *
     * @return
     */
    public String getUsername() {
        return mUsername;
    }

    /**
     * return last miss call time
     *
     * @return
     */
    public long getmLastMissCallTime() {
        // Reads mLastMissCallTime, which is separate from mMissCallTime, the field the
        // twelve-argument constructor sets.
        return mLastMissCallTime;
    }

    /**
     * return key valid
     *
     * @return
     */
    public boolean isKeyValid() {
        return mKeyValid;
    }

    /**
     * return type approve
     *
     * @return
     */
    public boolean isTypeApprove() {
        return (mType == ContactShortcut.TYPE_ADD_APPROVE);
    }

    /**
     * return type be requested
     *
     * @return
     */
    public boolean isTypeBeRequested() {
        return (mType == ContactShortcut.TYPE_ADD_BE_REQUESTED);
    }

    /**
     * return type import
     *
     * @return
     */
    public boolean isTypeImport() {
        return (mType == ContactShortcut.TYPE_IMPORT);
    }

    /**
     * return type r2 drop
     *
     * @return
     */
    public boolean isTypeR2Drop() {
        return (mType == TYPE_R2_DROP);
    }

    /**
     * return type r9 support
     *
     * @return
     */
    public boolean isTypeR9Support() {
        return (mType == ContactShortcut.TYPE_R9_SUPPORT);
    }

    /**
     * return type RR2
     *
     * @return
     */
    public boolean isTypeRR2() {
        return (mType == TYPE_RR2);
    }

    /**
     * return type reject
     *
     * @return
     */
    public boolean isTypeReject() {
        return (mType == ContactShortcut.TYPE_ADD_REJECT);
    }

    /**
     * return type request
     *
     * @return
     */
    public boolean isTypeRequest() {
        return (mType == ContactShortcut.TYPE_ADD_REQUEST);
    }

    /**
     * return type valid
     *
     * @return
     */
    public boolean isTypeValid() {
        // Request (1), reject (3), be requested (6), R2 drop (9) and RR2 (11) all return false.
        return (mType == TYPE_IMPORT) || (mType == TYPE_ADD_APPROVE) || (mType == TYPE_R9_SUPPORT);
    }

    /**
     * set account head index
     *
     * @param aAccountHeadIndex
     */
    public void setAccountHeadIndex(int aAccountHeadIndex) {
        mAccountHeadIndex = aAccountHeadIndex;
    }

    /**
     * set alias name
     *
     * @param aAliasName
     */
    public void setAliasName(String aAliasName) {
        mAliasName = aAliasName;
    }

    /**
     * set app platform
     *
     * @param aAppPlatform
     */
    public void setAppPlatform(String aAppPlatform) {
        mAppPlatform = aAppPlatform;
    }

    /**
     * set app version
     *
     * @param aAppVersion
     */
    public void setAppVersion(String aAppVersion) {
        mAppVersion = aAppVersion;
    }

    /**
     * set auto delete message enable
     *
     * @param aAutoDeleteMsgEnable
     */
    public void setAutoDeleteMsgEnable(boolean aAutoDeleteMsgEnable) {
        mAutoDeleteMsgEnable = aAutoDeleteMsgEnable;
    }

    /**
     * set auto delete message timestamp
     *
     * @param aAutoDeleteMsgTimestamp
     */
    public void setAutoDeleteMsgTimestamp(long aAutoDeleteMsgTimestamp) {
        mAutoDeleteMsgTimestamp = aAutoDeleteMsgTimestamp;
    }

    /**
     * set domain id
     *
     * @param aDomainId
     */
    public void setDomainId(String aDomainId) {
        mDomainId = aDomainId;
    }

    /**
     * set email
     *
     * @param aEmail
     */
    public void setEmail(String aEmail) {
        mEmail = aEmail;
    }

    /**
     * set fan counts
     *
     * @param aFanCounts
     */
    public void setFanCounts(int aFanCounts) {
        mFanCounts = aFanCounts;
    }

    /**
     * set group name
     *
     * @param aGroupName
     */
    public void setGroupName(String aGroupName) {
        group_name = aGroupName;
    }

    /**
     * set key valid
     *
     * @param aKeyValid
     */
    public void setKeyValid(boolean aKeyValid) {
        mKeyValid = aKeyValid;
    }

    /**
     * set last history read time
     *
     * @param aLastHistoryReadTime
     */
    public void setLastHistoryReadTime(long aLastHistoryReadTime) {
        mLastHistoryReadTime = aLastHistoryReadTime;
    }

    /**
     * set last history unread time
     *
     * @param aLastHistoryUnReadTime
     */
    public void setLastHistoryUnReadTime(long aLastHistoryUnReadTime) {
        mLastHistoryUnReadTime = aLastHistoryUnReadTime;
    }

    /**
     * set last log item json string
     *
     * @param aLastLagItemJsonString
     */
    public void setLastLagItemJsonString(String aLastLagItemJsonString) {
        mLastLagItemJsonString = aLastLagItemJsonString;
    }

    /**
     * set last log created
     *
     * @param aLastLogCreated
     */
    public void setLastLogCreated(long aLastLogCreated) {
        mLastLogCreated = aLastLogCreated;
    }

    /**
     * set photo
     *
     * @param aPhoto
     */
    public void setPhoto(String aPhoto) {
        mPhoto = aPhoto;
    }

    /**
     * set picture bitmap json string
     *
     * @param aPictureBitmapJsonString
     */
    public void setPictureBitmapJsonString(String aPictureBitmapJsonString) {
        // The string must be Base64 of encoded image bytes for getPictureBitmap to decode it; no
        // check is made here.
        mPictureBitmapJsonString = aPictureBitmapJsonString;
    }

    /**
     * set public key
     *
     * @param aPublicKey
     */
    public void setPublicKey(String aPublicKey) {
        mPublicKey = aPublicKey;
    }

    /**
     * set R9 support type
     *
     * @param aR9SupportType
     */
    public void setR9SupportType(int aR9SupportType) {
        r9SupportType = aR9SupportType;
    }

    /**
     * set rr2 file path
     *
     * @param aRR2FilePath
     */
    public void setRR2FilePath(String aRR2FilePath) {
        mRR2FilePath = aRR2FilePath;
    }

    /**
     * set shortcut
     *
     * @param aShortcut
     */
    public void setShortcut(int aShortcut) {
        mShortcut = aShortcut;
    }

    /**
     * set sip account
     *
     * @param aSipAccount
     */
    public void setSipAccount(String aSipAccount) {
        mSipAccount = aSipAccount;
    }

    /**
     * set twitter data
     *
     * @param aTwitterData
     */
    public void setTwitterData(String aTwitterData) {
        mTwitterData = aTwitterData;
    }

    /**
     * set type
     *
     * @param aType
     */
    public void setType(int aType) {
        mType = aType;
    }

    /**
     * set uid
     *
     * @param aUid
     */
    public void setUid(String aUid) {
        mUid = aUid;
    }

    /**
     * set user name
     *
     * @param aUsername
     */
    public void setUsername(String aUsername) {
        mUsername = aUsername;
    }

    /**
     * set last miss call time
     *
     * @param aMissCallTime
     */
    public void setmLastMissCallTime(long aMissCallTime) {
        // Writes mLastMissCallTime; mMissCallTime is not changed.
        mLastMissCallTime = aMissCallTime;
    }
}

package bramevio.trueme.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import util.FileUtils;
import app.util.DebugLog;
import app.util.WalletUtils;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.S3P2PFileInfo;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.X3FileQuota;
import bramevio.trueme.database.model.V2TreeNodeItem;
import bramevio.trueme.model.listeners.OnRubyAccountListener;
import bramevio.trueme.model.listeners.OnRubyCloudListener;
import bramevio.trueme.model.models.ContactShortcut;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the contact list, per-key bitmap caches and the five V2 tree level lists. The X3, V2,
 * import and RR2 lookups below re-read their SharedPreferences map on every call and scan it
 * linearly, so their cost grows with the stored map size.
 */
public class SwitchboardManager
        implements OnRubyCloudListener, OnRubyAccountListener {
    private final static String TAG = DebugLog.getTagPrefix() + SwitchboardManager.class.getSimpleName();

    private final List<ContactShortcut> mContactList = new ArrayList<>();
    private Map<String, ContactShortcut> mContactRR2UidMap = new HashMap<>();
    private Map<String, Bitmap> mContactListRR2HeadImageMap = new HashMap<>();
    private Map<String, Bitmap> mRR2TicketImageMap = new HashMap<>();
    private Map<String, Bitmap> mPPGTicketImageMap = new HashMap<>();

    private final List<V2TreeNodeItem> mV2TreeNodeItemRootList = new ArrayList<>();//1
    private final List<V2TreeNodeItem> mV2TreeNodeItemLevelListPurple = new ArrayList<>();//2
    private final List<V2TreeNodeItem> mV2TreeNodeItemLevelListBlue = new ArrayList<>();//3
    private final List<V2TreeNodeItem> mV2TreeNodeItemLevelListGreen = new ArrayList<>();//4
    private final List<V2TreeNodeItem> mV2TreeNodeItemLevelListWhite = new ArrayList<>();//5

    @Nullable
    public Bitmap getRR2HeadImageFromUidMap(String pContactUid) {
        return mContactListRR2HeadImageMap.get(pContactUid);
    }

    @Nullable
    public Bitmap getRR2HeadImageFromSharePref(String pContactUid) {
        return getContactRR2HeadImageFromSharePref(pContactUid);
    }



    @Nullable
    public Bitmap getPPGTicketImageFromUidMap(String pContactUid) {
        return mPPGTicketImageMap.get(pContactUid);
    }

    /**
     * Each call decodes every stored entry, not only the requested one, and replaces the whole
     * cache. A null or empty stored map, or any exception, falls back to the current in-memory
     * map.
     */
    @Nullable
    public Bitmap getPPGTicketImageFromSharePref(String pContactUid) {
        try {
            Map<String, String> btMap = SharedPrefManager.getInstance().
                    getMapFromSharedPreferences("pref_rr2_map", "rr2_type_2_ticket_map");
            if (btMap == null || btMap.isEmpty()) {
                return mPPGTicketImageMap.get(pContactUid);
            }
            Map<String, Bitmap> bitmapMap = new HashMap<>();
            for (Map.Entry<String, String> entry : btMap.entrySet()) {
                bitmapMap.put(entry.getKey(), FileUtils.decodeBase64Bitmap(entry.getValue()));
            }

            // The cache reference is swapped only after every entry has decoded. If decoding
            // throws partway, the catch leaves the previous map in place. Keys missing from the
            // stored map drop out of the cache.
            mPPGTicketImageMap = bitmapMap;

            return mPPGTicketImageMap.get(pContactUid);

        }catch (Exception e){
            DebugLog.logError(TAG, "getPPGTicketImageFromSharePref error ="+e.toString());
        }
        return mPPGTicketImageMap.get(pContactUid);
    }

    @Nullable
    public Bitmap getRR2TicketImageFromUidMap(String pContactUid) {
        return mRR2TicketImageMap.get(pContactUid);
    }

    /**
     * Same reload-and-replace rule as the PPG ticket loader, using the "rr2_ticket_map" key. A
     * missing or failing stored map keeps the current cache.
     */
    @Nullable
    public Bitmap getRR2TicketImageFromSharePref(String pContactUid) {
        try {
            Map<String, String> btMap = SharedPrefManager.getInstance().
                    getMapFromSharedPreferences("pref_rr2_map", "rr2_ticket_map");
            if (btMap == null || btMap.isEmpty()) {
                return mRR2TicketImageMap.get(pContactUid);
            }
            Map<String, Bitmap> bitmapMap = new HashMap<>();
            for (Map.Entry<String, String> entry : btMap.entrySet()) {
                bitmapMap.put(entry.getKey(), FileUtils.decodeBase64Bitmap(entry.getValue()));
            }

            mRR2TicketImageMap = bitmapMap;

            return mRR2TicketImageMap.get(pContactUid);

        }catch (Exception e){
            DebugLog.logError(TAG, "getRR2TicketImageFromSharePref error ="+e.toString());
        }
        return mRR2TicketImageMap.get(pContactUid);
    }
    @Nullable
    public Bitmap getContactRR2HeadImageFromUidMap(String pContactUid) {
        return mContactListRR2HeadImageMap.get(pContactUid);
    }

    /**
     * Same reload-and-replace rule as the ticket loaders, using "rr2_head_contact_list_map".
     * Calling it also rebuilds the map read by the FromUidMap head image getters.
     */
    @Nullable
    public Bitmap getContactRR2HeadImageFromSharePref(String pContactUid) {
        try {
            Map<String, String> btMap = SharedPrefManager.getInstance().
                    getMapFromSharedPreferences("pref_rr2_map", "rr2_head_contact_list_map");
            if (btMap == null || btMap.isEmpty()) {
                return mContactListRR2HeadImageMap.get(pContactUid);
            }
            Map<String, Bitmap> bitmapMap = new HashMap<>();
            for (Map.Entry<String, String> entry : btMap.entrySet()) {
                bitmapMap.put(entry.getKey(), FileUtils.decodeBase64Bitmap(entry.getValue()));
            }

            mContactListRR2HeadImageMap = bitmapMap;

            return mContactListRR2HeadImageMap.get(pContactUid);

        }catch (Exception e){
            DebugLog.logError(TAG, "getContactRR2HeadImageFromSharePref error ="+e.toString());
        }
        return mContactListRR2HeadImageMap.get(pContactUid);
    }

    public ContactShortcut getRR2ContactFromMap(String pRR2) {
        return mContactRR2UidMap.get(pRR2);
    }


    /**
     * Tests whether pHash appears inside any stored value, not whether it is a key. A short pHash
     * can therefore match several entries.
     */
    public boolean hasX3FileOwnerHash(String pHash) {

        if(TextUtils.isEmpty(pHash)){
            return false;
        }

        Map<String, String>  btMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences(
                "pref_x3_hash_owner",
                "key_file_x3_hash_owner_file_path_list");

        if(btMap != null){
            for (Map.Entry<String, String> entry : btMap.entrySet()) {
                String hash = entry.getKey().toString();
                String filePath = entry.getValue();

                if(filePath.contains(pHash)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the key of the first entry, in map iteration order, whose value contains pHash.
     * Returns "" for an empty pHash or a miss.
     */
    public String getX3FileOwnerHashByHash(String pHash) {

        if(TextUtils.isEmpty(pHash)){
            return "";
        }

        Map<String, String>  btMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences(
                "pref_x3_hash_owner",
                "key_file_x3_hash_owner_file_path_list");

        if(btMap != null){
            for (Map.Entry<String, String> entry : btMap.entrySet()) {
                String hash = entry.getKey().toString();
                String filePath = entry.getValue();

                if(filePath.contains(pHash)){
                    return hash;
                }
            }
        }
        return "";
    }

    /**
     * Both the path and each stored key have their number suffix and extension removed. The key's
     * remaining name only has to appear inside the path's name. Returns the stored value, not the
     * key.
     */
    public String getX3FileOwnerLinkToParentHash(String pPath) {
        if(TextUtils.isEmpty(pPath)){
            return "";
        }

        String lPath = WalletUtils.stripNumberSuffix(pPath);//Keep Orignial pPath

        Map<String, String>  btMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences(
                "pref_x3_hash_owner",
                "key_file_x3_hash_owner_file_path_list");

        if(btMap != null){
            for (Map.Entry<String, String> entry : btMap.entrySet()) {
                String hash = entry.getKey().toString();
                String filePath = entry.getValue();

                hash = WalletUtils.stripNumberSuffix(hash);

                if(WalletUtils.getFileNameWithoutExtension(lPath).contains(WalletUtils.getFileNameWithoutExtension(hash))){
                    return filePath;
                }
            }
        }
        return "";
    }

    /**
     * Matches when a stored key contains the path after its number suffix is stripped. The stored
     * value must parse as a long, or NumberFormatException reaches the caller. Returns 0 for an
     * empty path or a miss.
     */
    public long getX3FileOwnerTimeStamp(String pPath) {

        if(TextUtils.isEmpty(pPath)){
            return 0L;
        }
        String lPath = WalletUtils.stripNumberSuffix(pPath);//Keep Orignial pPath

        Map<String, String>  btMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences(
                "pref_x3_hash_owner",
                "key_file_x3_hash_owner_file_timestamp_list");

        if(btMap != null){
            for (Map.Entry<String, String> entry : btMap.entrySet()) {
                String hash = entry.getKey().toString();
                String timeStamp = entry.getValue();

                if(hash.contains(lPath)){
                    return Long.valueOf(timeStamp);
                }
            }
        }
        return 0L;
    }

    /**
     * Key match is exact but ignores case.
     */
    public boolean hasX3FileHash(String pHash) {

        if(TextUtils.isEmpty(pHash)){
            return false;
        }

        Map<String, String>  btMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences(
                "pref_x3_hash_file_info",
                "key_file_x3_hash_info_list_all");

        if(btMap != null){
            for (Map.Entry<String, String> entry : btMap.entrySet()) {
                String hash = entry.getKey().toString();
                String quota = entry.getValue();

                if(hash.equalsIgnoreCase(pHash)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The stripped, extensionless name is searched inside the stored JSON value, not in the key.
     */
    public X3FileQuota getX3FileInfoByPath(String pFileName) {
        if(TextUtils.isEmpty(pFileName)){
            return null;
        }
        String lPathName = WalletUtils.stripNumberSuffix(pFileName);
        Map<String, String>  btMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences("pref_x3_hash_file_info", "key_file_x3_info_list");

        if(btMap != null){
            for (Map.Entry<String, String> entry : btMap.entrySet()) {
                String fileName = entry.getKey().toString();
                String qouta = entry.getValue();
                DebugLog.logDebugFormatIfEnabled(TAG, "getX3FileInfoByPath: key = %s, value = %s", fileName, qouta);
                DebugLog.logDebugIfEnabled(TAG, "getX3FileInfoByPath: fileName = " + WalletUtils.getFileNameWithoutExtension(lPathName));

                if(qouta.contains(WalletUtils.getFileNameWithoutExtension(lPathName))){
                    return new Gson().fromJson(qouta, X3FileQuota.class);
                }
            }
        }
        return null;
    }

    /**
     * Unlike getX3FileInfoByPath, this matches the raw name as a substring of the key, with no
     * suffix stripping.
     */
    public X3FileQuota getX3FileInfo(String pFileName) {
        if(TextUtils.isEmpty(pFileName)){
            return null;
        }
        Map<String, String>  btMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences("pref_x3_hash_file_info", "key_file_x3_info_list");

        if(btMap != null){
            for (Map.Entry<String, String> entry : btMap.entrySet()) {
                String fileName = entry.getKey().toString();
                String qouta = entry.getValue();

                if(fileName.contains(pFileName)){
                    X3FileQuota x3FileQuota = new Gson().fromJson(qouta, X3FileQuota.class);
                    DebugLog.logDebugIfEnabled(TAG, "getX3FileInfo: x3FileQuota = " + new Gson().toJson(x3FileQuota));
                    return x3FileQuota;
                }
            }
        }
        return null;
    }


    public String getX3P2PContactEmail(String text) {

        Pattern pattern = Pattern.compile("(.+)-(.+)-(.+@.+\\.ix)/(.+)>s3p2p_.+");

        Matcher matcher = pattern.matcher(text);

        if (matcher.find()) {
            String part1 = matcher.group(2);
            String part2 = matcher.group(3);
            DebugLog.logDebugIfEnabled(TAG,"getX3P2PContactEmail: Extracted String 1: " + part1);
            DebugLog.logDebugIfEnabled(TAG,"getX3P2PContactEmail: Extracted String 2: " + part2);
            return part1+"-"+part2;
        } else {
            System.out.println("No match found");
        }
        return "";
    }

    public String getX3P2PHash(String text) {

        Pattern pattern = Pattern.compile("(.+)-(.+@.+\\.ix)/(.+)>s3p2p_.+");

        Matcher matcher = pattern.matcher(text);

        if (matcher.find()) {
            String part1 = matcher.group(2);
            String part2 = matcher.group(3);
            DebugLog.logDebugIfEnabled(TAG,"getX3P2PHash: Extracted String 1: " + part1);
            DebugLog.logDebugIfEnabled(TAG,"getX3P2PHash: Extracted String 2: " + part2);
            return part2;
        } else {
            System.out.println("No match found");
        }
        return "";
    }


    /**
     * A miss returns null. The instance created first is never returned.
     */
    public S3P2PFileInfo getX3FileInfoByHash(String hash_sha1) {

        DebugLog.logDebugIfEnabled(TAG, "getX3FileInfoByHash: hash_sha1 = " + hash_sha1);
        S3P2PFileInfo s3P2PFileInfo = new S3P2PFileInfo();

        Map<String, String>  btMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences(
                "pref_x3_hash_file_info",
                "key_file_x3_hash_info_list_all");

        if(btMap != null){
            for (Map.Entry<String, String> entry : btMap.entrySet()) {
                String hash = entry.getKey().toString();
                String fileInfo = entry.getValue();

                if(!TextUtils.isEmpty(hash) && hash.equalsIgnoreCase(hash_sha1)){
                    s3P2PFileInfo = new Gson().fromJson(fileInfo, S3P2PFileInfo.class);
                    DebugLog.logDebugIfEnabled(TAG, "getX3FileInfoByHash: s3P2PFileInfo = " + new Gson().toJson(s3P2PFileInfo));
                    return s3P2PFileInfo;
                }
            }
        }
        return null;
    }

    /**
     * lFileName must be non-null. The key is the text before the first ">s3p2p_", so "abc>s3p2p_x"
     * looks up "abc". A name that starts with the marker yields an empty key, and empty keys never
     * match.
     */
    public S3P2PFileInfo getX3FileInfoByFileNamePrefix(String lFileName, boolean isPrivate) {

        S3P2PFileInfo s3P2PFileInfo = new S3P2PFileInfo();


        String lPathName = "";
        if(lFileName.contains(">s3p2p_")){

            String[] fileNames = lFileName.split(">s3p2p_");
            lPathName = fileNames[0];

            Map<String, String>  btMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences(
                    "pref_x3_hash_file_info",
                    "key_file_x3_hash_info_list_all");

            if(btMap != null){
                for (Map.Entry<String, String> entry : btMap.entrySet()) {
                    String hash = entry.getKey().toString();
                    String fileInfo = entry.getValue();

                    if(!TextUtils.isEmpty(hash) && hash.equalsIgnoreCase(lPathName)){
                        s3P2PFileInfo = new Gson().fromJson(fileInfo, S3P2PFileInfo.class);

                        // Private lookups accept only groupId "__private__", compared
                        // case-insensitively. Non-private lookups accept anything else, including
                        // a null groupId.
                        if(isPrivate){
                            String groupId = s3P2PFileInfo.groupId;
                            if("__private__".equalsIgnoreCase(groupId)){
                                return s3P2PFileInfo;
                            }
                        }else {
                            if(!"__private__".equalsIgnoreCase(s3P2PFileInfo.groupId)){
                                return s3P2PFileInfo;
                            }
                        }
                    }
                }
            }
        }else {
            DebugLog.logWarn(TAG, "getX3FileInfo: hash_sha1 is = " + lFileName);
        }

        return null;
    }

    /**
     * Collects the stored values, skipping empty ones. The keys are not used.
     */
    public List<String> getX3FileOwnerHash() {

        DebugLog.logDebugIfEnabled(TAG, "getX3FileOwnerHash()");
        List<String> hashList = new ArrayList<>();

        Map<String, String>  btMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences(
                "pref_x3_hash_owner", "key_file_x3_hash_owner_file_path_list");

        if(btMap != null){
            for (Map.Entry<String, String> entry : btMap.entrySet()) {
                String hash = entry.getKey().toString();
                String owner = entry.getValue();

                if(!TextUtils.isEmpty(owner)){
                    hashList.add(owner);
                }
            }
        }
        DebugLog.logDebugIfEnabled(TAG, "getX3FileOwnerHash: size = " + hashList.size());
        return hashList;
    }



    /**
     * A null or unmatched email gives an empty array, never null.
     */
    public String[] getHashArrayByX3Group(String pEmail) {

        Map<String, String[]>  btMap = SharedPrefManager.getInstance().getStringArrayMapFromSharedPreferences(
                "pref_x3_group_info", "key_file_x3_group_info_list");

        if(btMap != null){
            for (Map.Entry<String, String[]> entry : btMap.entrySet()) {
                String email = entry.getKey().toString();
                String[] hashs = entry.getValue();

                if(!TextUtils.isEmpty(email) && email.equalsIgnoreCase(pEmail)){
                    DebugLog.logDebugFormatIfEnabled(TAG, "getHashArrayByX3Group: target_email = %s, value = %d", pEmail, hashs.length);
                    return hashs;
                }
            }
        }
        return new String[]{};
    }

    /**
     * Case-insensitive key lookup. Empty keys are skipped, and a miss returns "".
     */
    public String getV2CodeListEdited(String pCode) {

        Map<String, String>  btMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences(
                "pref_v2_tree", "key_v2_tree_code_list");

        if(btMap != null){
            for (Map.Entry<String, String> entry : btMap.entrySet()) {
                String email = entry.getKey().toString();
                String hashs = entry.getValue();

                if(!TextUtils.isEmpty(email) && email.equalsIgnoreCase(pCode)){
                    return hashs;
                }
            }
        }
        return "";
    }



    /**
     * Case-insensitive key lookup. Empty keys are skipped, and a miss returns "".
     */
    public String getImportListEdited(String pEmail) {

        Map<String, String>  btMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences(
                "pref_contacts_import", "key_edit_import_list");

        if(btMap != null){
            for (Map.Entry<String, String> entry : btMap.entrySet()) {
                String email = entry.getKey().toString();
                String hashs = entry.getValue();

                if(!TextUtils.isEmpty(email) && email.equalsIgnoreCase(pEmail)){
                    return hashs;
                }
            }
        }
        return "";
    }


    /**
     * Case-insensitive key lookup. Empty keys are skipped, and a miss returns "".
     */
    public String getRR2DirectContact(String pEmail) {

        Map<String, String>  btMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences(
                "pref_rr2_content", "rr2_direct_contact");

        if(btMap != null){
            for (Map.Entry<String, String> entry : btMap.entrySet()) {
                String email = entry.getKey().toString();
                String RR2 = entry.getValue();

                if(!TextUtils.isEmpty(email) && email.equalsIgnoreCase(pEmail)){
                    return RR2;
                }
            }
        }
        return "";
    }



    /**
     * Levels 1 to 5 map to root, purple, blue, green and white. The live list is returned, so
     * caller edits change the manager's state. Any other level returns null.
     */
    public List<V2TreeNodeItem> getV2TreeNodeDAOList(int i) {
        if (i == 1) {
            return mV2TreeNodeItemRootList;
        }else if (i == 2) {
            return mV2TreeNodeItemLevelListPurple;
        }else if (i == 3) {
            return mV2TreeNodeItemLevelListBlue;
        }else if (i == 4) {
            return mV2TreeNodeItemLevelListGreen;
        }else if (i == 5) {
            return mV2TreeNodeItemLevelListWhite;
        }

        return null;
    }

    /**
     * A contact qualifies only with a non-empty SIP account, a non-empty public key and a valid
     * type. emails and its elements must be non-null.
     */
    @NonNull
    public List<ContactShortcut> getValidContactListByEmailList(String[] emails) {
        List<ContactShortcut> list = Collections.synchronizedList(new ArrayList<>());
        List<ContactShortcut> contacts = Collections.synchronizedList(getContactList());
        int contactSize = contacts.size();
        for (int i = 0; i < contactSize; i++) {
            ContactShortcut contact = contacts.get(i);
            if (contact != null) {
                if (!TextUtils.isEmpty(contact.getSipAccount()) && !TextUtils.isEmpty(contact.getPublicKey())) {
                    if (contact.isTypeValid()) {
                        // Only add contacts whose email is in the list
                        for (String s : emails) {
                            if (s.equalsIgnoreCase(contact.getEmail())) {
                                list.add(contact);
                            }
                        }
                    }
                } else {
                    DebugLog.logWarnFormatIfEnabled(TAG, "contact %d is invalid. name is %s, but sip account or public key is empty", i, contact.getUsername());
                }
            } else {
                DebugLog.logWarnFormat(TAG, "contact %d is null", i);
            }
        }
        return list;
    }

    /**
     * Same validity rules as the inclusion variant. A qualifying contact's email must be non-null,
     * while null entries in emails are tolerated.
     */
    @NonNull
    public List<ContactShortcut> getValidContactListExclude(String[] emails) {
        List<ContactShortcut> list = Collections.synchronizedList(new ArrayList<>());
        List<ContactShortcut> contacts = Collections.synchronizedList(getContactList());
        int contactSize = contacts.size();
        for (int i = 0; i < contactSize; i++) {
            ContactShortcut contact = contacts.get(i);
            if (contact != null) {
                if (!TextUtils.isEmpty(contact.getSipAccount()) && !TextUtils.isEmpty(contact.getPublicKey())) {
                    if (contact.isTypeValid()) {
                        // Skip contacts whose email is in the list
                        boolean isExist = false;
                        String email = contact.getEmail();
                        for (String s : emails) {
                            if (email.equalsIgnoreCase(s)) {
                                isExist = true;
                            }
                        }

                        if (!isExist) {
                            list.add(contact);
                        }
                    }
                } else {
                    DebugLog.logWarnFormatIfEnabled(TAG, "contact %d is invalid. name is %s, but sip account or public key is empty", i, contact.getUsername());
                }
            } else {
                DebugLog.logWarnFormat(TAG, "contact %d is null", i);
            }
        }
        return list;
    }

    /**
     * The size is read once before the loop, so later changes to the source list are not picked up
     * mid-scan.
     */
    @NonNull
    public List<ContactShortcut> getValidContactList() {
        List<ContactShortcut> list = Collections.synchronizedList(new ArrayList<>());
        List<ContactShortcut> contacts = Collections.synchronizedList(getContactList());
        int contactSize = contacts.size();
        for (int i = 0; i < contactSize; i++) {
            ContactShortcut contact = contacts.get(i);
            if (contact != null) {
                if (!TextUtils.isEmpty(contact.getSipAccount()) && !TextUtils.isEmpty(contact.getPublicKey())) {
                    if (contact.isTypeValid()) {
                        list.add(contact);
                    }
                } else {
                    DebugLog.logWarnFormatIfEnabled(TAG, "contact %d is invalid. name is %s, but sip account or public key is empty", i, contact.getUsername());
                }
            } else {
                DebugLog.logWarnFormat(TAG, "contact %d is null", i);
            }
        }
        return list;
    }
    /**
     * A contact counts as unread when its read time is at or before its unread time and the two
     * are not both 0. Read 0 with unread 5 is unread. Read 5 with unread 5 is unread. Both 0 is
     * not. List items must be non-null.
     */
    public boolean hasUnReadContactFromMap() {
        synchronized (mContactList) {
            if (mContactList != null) {
                int size = mContactList.size();
                for (int i = 0; i < size; i++) {

                    ContactShortcut item = mContactList.get(i);
                    if ((item.getLastHistoryReadTime() <= item.getLastHistoryUnReadTime())
                        && (item.getLastHistoryReadTime() != 0 || item.getLastHistoryUnReadTime() != 0)) {
                        return true;
                    }
                }
            }
            return false;
        }

    }

}

/*
 * Holds one group record (database id, group id, name, and its members as a single comma-separated
 * email string) and converts it to and from JSON under three fixed keys; the database id is never
 * serialized. Member methods parse that string and resolve each email through the switchboard's
 * contact map from the application context, either returning the contacts that resolve or counting
 * the ones that do not.
 */
package bramevio.trueme.database.model;

import android.content.Context;

import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;

import com.ix.r2.ruby.keyclient.util.LogUtils;

import util.AppLogger;
import app.util.JsonHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GroupItem {
    private static final String TAG = "GroupItem";
    private long id; /*db id*/
    private String groupId;
    private String groupName;
    private String allMembersString;
    public static final String JSON_GROUP_ID = "groupId";
    public static final String JSON_GROUP_NAME = "groupName";
    public static final String JSON_MEMBER_STRING = "allMembersString";

    /**
     * Builds a new object per call. If allMembersString is null, as after the no-argument
     * constructor, trim throws, the exception is caught and logged, and null is returned.
     */
    public JSONObject GroupItemToJsonObject() {
        JSONObject jsonObject = null;
        try{
            jsonObject = new JSONObject();
            JsonHelper.putObject(jsonObject, JSON_GROUP_ID, groupId);
            JsonHelper.putObject(jsonObject, JSON_GROUP_NAME, groupName);
            JsonHelper.putObject(jsonObject, JSON_MEMBER_STRING, allMembersString.trim());
        }
        catch(Exception err) {
            AppLogger.logError(TAG, "GroupItemToJsonObject err: " + err.toString());
            return null;
        }
        return jsonObject;
    }

    /**
     * Passes through the null from GroupItemToJsonObject, so callers must check for null before
     * using the string.
     */
    public String GroupItemToJsonString() {
        JSONObject jsonObject = GroupItemToJsonObject();
        String res = null;
        if(jsonObject == null) {
            AppLogger.logError(TAG, "GroupItemToJsonString err: jsonObject is null");
            return null;
        }
        res = jsonObject.toString();
        return res;
    }

    /**
     * allMemberString must be non-null because it is trimmed here; groupId and groupName are
     * stored as given.
     */
    public GroupItem(String groupId, String groupName, String allMemberString) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.allMembersString = allMemberString.trim();
    }

    public GroupItem() {
    }

    /**
     * If parsing fails, the error is logged and the fields stay at their defaults (null strings,
     * id 0), so the object is returned half-built and no exception reaches the caller.
     */
    public GroupItem(String jsonString) {
        try{
            JSONObject jsonObject = new JSONObject(jsonString);
            this.groupId = JsonHelper.optString(jsonObject, JSON_GROUP_ID);
            this.groupName = JsonHelper.optString(jsonObject, JSON_GROUP_NAME);
            this.allMembersString = JsonHelper.optString(jsonObject, JSON_MEMBER_STRING).trim();
        } catch(Exception err) {
            LogUtils.e(TAG, "getGroupItemFromJsonString fail : " + err.toString());
        }
    }

    public String getAllMembersString() {
        return allMembersString;
    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * Trims on every set, matching the constructors, so the stored string never carries outer
     * whitespace from these paths.
     */
    public void setAllMembersString(String allMembersString) {
        this.allMembersString = allMembersString.trim();
    }

    public String[] getAllMemberStringArray() {
        String arrStr = this.allMembersString.replace(" ", "").replace("[", "").replace("]", "");
        return arrStr.split(",");
    }

    /**
     * Keeps member order. Emails with no entry in the switchboard map are logged and skipped, so
     * the list can be shorter than getMemberNumber.
     */
    public List<ContactShortcut> getMemberContactList() {
        String[] arr = getAllMemberStringArray();
        Context mContext = ApplicationContextHelper.getInstance().getContext();
        SwitchboardManager switchboardManager = SwitchboardManager.getInstance(mContext);
        List<ContactShortcut> resContactList = new ArrayList<>();
        for(int i=0 ; i<arr.length; i++) {
            ContactShortcut contact = switchboardManager.getContactByMailFromMap(arr[i].trim());
            if(contact == null) {
                AppLogger.logWarn(TAG, "onCreate: contactShortcut is null");
            }
            else {
                resContactList.add(contact);
            }
        }
        return resContactList;
    }

    /**
     * Spaces are not removed here, but the count still matches getAllMemberStringArray because
     * splitting on commas gives the same number of pieces. Trailing empty pieces are dropped by
     * split, so "[a,b,]" counts 2.
     */
    public int getMemberNumber() {
        String arrStr = this.allMembersString.replace("[", "").replace("]", "");
        String[] arr = arrStr.split(",");
        return arr.length;
    }

    /**
     * Counts members whose email does not resolve in the switchboard map. This is the complement
     * of getMemberContactList's size over the same array.
     */
    public int getNumberOfMemberDeleted() {
        int num = 0;
        Context mContext = ApplicationContextHelper.getInstance().getContext();
        String[] arr = getAllMemberStringArray();
        SwitchboardManager switchboardManager = SwitchboardManager.getInstance(mContext);
        for (int i=0 ; i<arr.length; i++) {
            ContactShortcut contact = switchboardManager.getContactByMailFromMap(arr[i].trim());
            if(contact == null) {
                AppLogger.logWarn(TAG, "onCreate: contactShortcut is null");
                num++;
            }
        }
        return num;
    }

    // Sign-up contact first, then the group's members
    public List<ContactShortcut> getX3MemberContactList() {
        String[] arr = getAllMemberStringArray();
        Context mContext = ApplicationContextHelper.getInstance().getContext();
        SwitchboardManager switchboardManager = SwitchboardManager.getInstance(mContext);
        List<ContactShortcut> resContactList = new ArrayList<>();
        // The sign-up contact is added before the members and is not checked against them, so it
        // can appear twice if it is also a member.
        ContactShortcut signViaContact = SharedPrefManager.getInstance().loadSignUpContact();
        if(signViaContact != null){
            resContactList.add(signViaContact);
        }

        for(int i=0 ; i<arr.length; i++) {
            ContactShortcut contact = switchboardManager.getContactByMailFromMap(arr[i].trim());
            if(contact == null) {
                AppLogger.logWarn(TAG, "onCreate: contactShortcut is null");
            }
            else {
                resContactList.add(contact);
            }
        }

        return resContactList;
    }

    public String getGroupName() {
        return groupName;
    }

    public long getId() {
        return id;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Only this setter assigns id. The JSON constructor and serialization never touch it.
     */
    public void setId(long id) {
        this.id = id;
    }
}

/*
 * Gson request body describing a group: its ids, timestamps, creator, member list, a disabled flag
 * and an open-ended extra object.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class UpdateGroupPayload {

    @SerializedName("id")
    public int id;

    /**
     * The Java field is renamed because "class" is a reserved word; the JSON key stays "class".
     */
    @SerializedName("class")
    public String classType;

    @SerializedName("group_name")
    public String groupName;

    @SerializedName("group_id")
    public String groupId;

    @SerializedName("createdAt")
    public long createdAt;

    @SerializedName("updatedAt")
    public long updatedAt;

    @SerializedName("creator")
    public String creatorEmail;

    @SerializedName("members")
    public String[] members;

    @SerializedName("disable")
    public boolean isDisabled;

    @SerializedName("extra")
    public ExtraData extraData;

    public static class ExtraData {
        /**
         * Declared as Object, so Gson fills it with whatever JSON shape arrives, such as maps,
         * lists, strings, booleans or numbers read as Double.
         */
        @SerializedName("additionalProp1")
        public Object additionalProp1;
    }
}

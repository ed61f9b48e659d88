/*
 * Request body for group deletion. Its fields include id, group_id, name, email and class,
 * offset/limit paging, a startAt/endAt range, orderKey/asc sorting and a countsOnly flag. Two
 * nested objects carry disable and is_member_of.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class DeleteGroupPayload {

    @SerializedName("id")
    public int id;

    @SerializedName("group_id")
    public String groupId;

    @SerializedName("group_name")
    public String groupName;

    @SerializedName("email")
    public String email;

    /**
     * Primitive fields are always serialized, so an unset offset or limit goes out as 0 and an
     * unset asc or countsOnly as false.
     */
    @SerializedName("offset")
    public int offset;

    @SerializedName("limit")
    public int limit;

    @SerializedName("startAt")
    public long startAt;

    @SerializedName("endAt")
    public long endAt;

    @SerializedName("orderKey")
    public String orderKey;

    @SerializedName("asc")
    public boolean asc;

    @SerializedName("countsOnly")
    public boolean countsOnly;

    @SerializedName("class")
    public String className;

    @SerializedName("is_member_of")
    public IsMemberOf isMemberOf;

    @SerializedName("disable")
    public Disable disable;


    /**
     * Same shape as IsMemberOf below: a valid flag beside a bool value, written as a nested
     * object.
     */
    public static class Disable {
        @SerializedName("valid")
        public boolean valid;

        @SerializedName("bool")
        public boolean bool;
    }

    public static class IsMemberOf {
        @SerializedName("valid")
        public boolean valid;

        @SerializedName("bool")
        public boolean bool;
    }

}

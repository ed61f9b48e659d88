/*
 * Wraps a QueryConditions array, left null until the caller assigns one.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class GetSubscribedPostsPayload {

    @SerializedName("query_conditions")
    public QueryConditions[] query_conditions;
}

/*
 * Holds four counters for followers, following, tweets and listings, each read from JSON.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class TwitterPublicMetrics {

	/**
	 * Each counter stays zero when its key is missing, and Gson rejects values above 2147483647.
	 */
	@SerializedName("followers_count")
	public int followers_count = 0;

	@SerializedName("following_count")
	public int following_count = 0;

	@SerializedName("tweet_count")
	public int tweet_count = 0;
	@SerializedName("listed_count")
	public int listed_count = 0;

}

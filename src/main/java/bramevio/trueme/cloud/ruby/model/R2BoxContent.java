/*
 * Gson model of one box content record, plus lookups against string maps kept in shared
 * preferences. Most fields are bound to JSON keys through @SerializedName, and the nested classes
 * mirror nested JSON objects. getCommodityName builds a display name from the record's own fields.
 * getRR2DirectContact, isRR2DirectContact and isPpgSelfRedeem ignore the record's fields; on every
 * call they read a map from the "pref_rr2_content" preferences and compare its keys with the
 * string passed in.
 */
package bramevio.trueme.cloud.ruby.model;

import android.text.TextUtils;

import bramevio.trueme.model.SharedPrefManager;

import com.google.gson.annotations.SerializedName;

import java.util.Map;
import java.util.Set;

public class R2BoxContent {

	/**
	 * Nested object pairing an int64 value with a valid flag; it stays null when the JSON has no
	 * "comm_id" key.
	 */
	@SerializedName("comm_id")
	public CommId comm_id;

	@SerializedName("premium_type")
	public String premium_type = "";

	@SerializedName("unit_name")
	public String unit_name = "";

	@SerializedName("commodity_list_id")
	public int commodity_list_id = 0;

	@SerializedName("available_to_buy")
	public int available_to_buy = 0;

	@SerializedName("available_since")
	public int available_since = 0;

	@SerializedName("category")
	public String category = "";

	@SerializedName("picture_url")
	public PictureUrl picture_url;

	public String rr2_store_name = "";

	public int endAt = 0;

	@SerializedName("counts")
	public int counts = 0;

	/**
	 * Two independent creation times arrive side by side: createdAt as a string and created_at as
	 * an int, and neither is filled from the other.
	 */
	@SerializedName("createdAt")
	public String createdAt = "";

	@SerializedName("created_at")
	public int created_at = 0;

	@SerializedName("email")
	public String email = "";
	
	public String rr2Email = "";

	public String rr2_uid = "";

	public boolean subscribed = false;

	@SerializedName("id")
	public int id = 0;

	@SerializedName("restriction")
	public String restriction = "";

	@SerializedName("status")
	public String status = "";

	@SerializedName("sub_counts")
	public int sub_counts = 0;

	@SerializedName("sub_type")
	public String sub_type = "";

	@SerializedName("type")
	public String type = "";

	@SerializedName("updated_at")
	public int updated_at = 0;

	@SerializedName("tag_x3")
	public boolean tag_x3 = false;

	/**
	 * Unlike most fields above, uuid, accountid, pictureUrlBitmapJson and updatedAt have no
	 * initializer, so they stay null when their keys are missing.
	 */
	@SerializedName("uuid")
	public String uuid;

	@SerializedName("accountid")
	public AccountId accountid;

	@SerializedName("pictureUrlBitmapJson")
	public PictureUrlBitmapJson pictureUrlBitmapJson;

	@SerializedName("updatedAt")
	public String updatedAt;

	/**
	 * Returns the picture title when there is one, otherwise category and type joined by a space;
	 * e.g. category "gift", type "card" and no title gives "gift card", and with both left at ""
	 * the result is a single space.
	 */
	public String getCommodityName() {
		String commodityName = category + " " + type;
		// The null check covers records whose JSON had no picture_url object, and an empty title
		// also falls back to category and type.
		if (null != picture_url && !TextUtils.isEmpty(picture_url.title)) {
			commodityName = picture_url.title;
		}

		return commodityName;
	}

	/**
	 * Returns the value whose key equals emailUid ignoring case, or "" when the stored map is null
	 * or nothing matches; keys are compared by case-insensitive equality, not as patterns.
	 */
	public String getRR2DirectContact(String emailUid) {
		String directContact = "";
		// The map is read again from shared preferences on each call, so values saved there are
		// seen on the next lookup.
		Map<String, String> directContactGroupMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences("pref_rr2_content", "rr2_direct_contact");
		if (null != directContactGroupMap) {
			Set<Map.Entry<String, String>> entries = directContactGroupMap.entrySet();
			for (Map.Entry<String, String> entry : entries) {
				String regexExp = entry.getKey().toString();
				String targetEmail = entry.getValue();

				// Empty keys are skipped so they never match, and a null emailUid never matches
				// either, because equalsIgnoreCase returns false for null.
				if (TextUtils.isEmpty(regexExp)) {
					continue;
				}

				// Stops at the first match, so if two keys differ only in case, the value returned
				// depends on the map's iteration order.
				if (regexExp.equalsIgnoreCase(emailUid)) {
					directContact = targetEmail;
					break;
				}
			}
		}
		return directContact;
	}

	/**
	 * Same lookup as getRR2DirectContact but reports only whether a key matches, so a key mapped
	 * to an empty value still gives true.
	 */
	public boolean isRR2DirectContact(String emailUid) {
		Map<String, String> directContactGroupMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences("pref_rr2_content", "rr2_direct_contact");
		if (null != directContactGroupMap) {
			Set<Map.Entry<String, String>> entries = directContactGroupMap.entrySet();
			for (Map.Entry<String, String> entry : entries) {
				String regexExp = entry.getKey().toString();
				String targetEmail = entry.getValue();

				if (TextUtils.isEmpty(regexExp)) {
					continue;
				}

				if (regexExp.equalsIgnoreCase(emailUid)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same case-insensitive key check as isRR2DirectContact, run against the "ppg_self_redeem" map
	 * with the given filename.
	 */
	public boolean isPpgSelfRedeem(String filename) {
		Map<String, String> directContactGroupMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences("pref_rr2_content", "ppg_self_redeem");
		if (null != directContactGroupMap) {
			Set<Map.Entry<String, String>> entries = directContactGroupMap.entrySet();
			for (Map.Entry<String, String> entry : entries) {
				String regexExp = entry.getKey().toString();
				String targetEmail = entry.getValue();

				if (TextUtils.isEmpty(regexExp)) {
					continue;
				}

				if (regexExp.equalsIgnoreCase(filename)) {
					return true;
				}
			}
		}
		return false;
	}

	public static class CommId {
		@SerializedName("int64")
		public int int64 = 0;
		@SerializedName("valid")
		public boolean valid = false;
	}

	/**
	 * Nested object pairing a string value with a valid flag.
	 */
	public static class AccountId {
		@SerializedName("string")
		public String string = "";
		@SerializedName("valid")
		public boolean valid = false;
	}

	/**
	 * Image links and titles; the "2fa_" keys are mapped to renamed fields because a Java
	 * identifier cannot begin with a digit.
	 */
	public static class PictureUrl {
		@SerializedName("large")
		public String large;
		@SerializedName("medium")
		public String medium;
		@SerializedName("2fa_large")
		public String large_2fa;
		@SerializedName("2fa_medium")
		public String medium_2fa;

		@SerializedName("small")
		public String small;
		@SerializedName("2fa_small")
		public String small_2fa;

		@SerializedName("title")
		public String title;
		@SerializedName("2fa_title")
		public String title_2fa;

		@SerializedName("type")
		public String type;
	}

	/**
	 * Carries the same image keys as PictureUrl, without title or type.
	 */
	public static class PictureUrlBitmapJson {
		@SerializedName("large")
		public String large;
		@SerializedName("medium")
		public String medium;
		@SerializedName("2fa_large")
		public String large_2fa;
		@SerializedName("2fa_medium")
		public String medium_2fa;
		@SerializedName("small")
		public String small;
		@SerializedName("2fa_small")
		public String small_2fa;
	}

}

/*
 * Gson model of an account record holding identity, key, license and app fields; fields without an
 * initializer stay null, or false for keyValid, when their keys are missing.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class R9Account {

	@SerializedName("id")
	public String id;

	@SerializedName("username")
	public String username;

	@SerializedName("email")
	public String email;

	@SerializedName("password")
	public String password;

	@SerializedName("did")
	public String did;

	@SerializedName("sipAccount")
	public String sipAccount;

	@SerializedName("activeKey")
	public String activeKey;

	@SerializedName("publicKey")
	public String publicKey;

	/**
	 * licenseExpiry and licenseExpiryAt are separate strings, and nothing here parses or links
	 * them.
	 */
	@SerializedName("licenseExpiry")
	public String licenseExpiry;

	@SerializedName("licenseExpiryAt")
	public String licenseExpiryAt;

	/**
	 * recovery is set to false explicitly, which is also the value keyValid takes by default when
	 * its key is absent.
	 */
	@SerializedName("recovery")
	public boolean recovery = false;

	@SerializedName("keyValid")
	public boolean keyValid;

	@SerializedName("windowsName")
	public String windowsName;

	@SerializedName("transactionId")
	public int transactionId = 0;

	@SerializedName("profile")
	public String profile;

	@SerializedName("photo")
	public String photo;

	@SerializedName("aliasname")
	public String aliasname;

	/**
	 * app_platform, app_version and app_type use snake_case JSON keys, while most other keys here
	 * are camelCase.
	 */
	@SerializedName("app_platform")
	public String app_platform;

	@SerializedName("app_version")
	public String app_version;

	@SerializedName("app_type")
	public String app_type;

	@SerializedName("language")
	public String language;

	@SerializedName("createdAt")
	public String createdAt;

	@SerializedName("updatedAt")
	public String updatedAt;

}

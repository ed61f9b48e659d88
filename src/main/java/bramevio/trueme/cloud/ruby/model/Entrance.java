/*
 * Gson-mapped service directory returned to the app. It holds endpoint strings for many services,
 * a compatibility flag with a reason, and nested Feature and Setting blocks. It also holds session
 * expiry, an audio relay list, a mode and a credit value. Every string starts as "", so an
 * endpoint missing from the JSON reads as "" rather than null. feature, setting and audioRelayList
 * have no initial value and are null when absent.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class Entrance {

    /**
     * Three authentication levels numbered 0 to 2; Setting.jailbreak holds one of them and
     * defaults to NONE (0).
     */
    public static final int DEVICE_OWNER_AUTHENTICATION_NONE = 0;
    public static final int DEVICE_OWNER_AUTHENTICATION_BASIC = 1;
    public static final int DEVICE_OWNER_AUTHENTICATION_BIOMETRICS = 2;
    @SerializedName("keyServerURL")
    public String keyServerURL = "";
    @SerializedName("batch_push")
    public boolean batch_push = false;
    @SerializedName("compatible")
    public boolean compatible = false;
    @SerializedName("reason")
    public String reason = "";
    /**
     * Keys containing hyphens, such as "r2-wallet" and "rr2-service", are not valid Java names, so
     * the annotations map them to r2Wallet and rr2.
     */
    @SerializedName("r2-wallet")
    public String r2Wallet = "";
    @SerializedName("r2enterprise")
    public String r2enterprise = "";
    @SerializedName("v2org")
    public String v2org = "";
    @SerializedName("ninja")
    public String ninja = "";
    @SerializedName("ninjasignaling")
    public String ninjasignaling = "";
    @SerializedName("restful")
    public String restful = "";
    @SerializedName("signaling")
    public String signaling = "";
    @SerializedName("authentication")
    public String authentication = "";
    @SerializedName("authentication52")
    public String authentication52 = "";
    @SerializedName("p2pfile")
    public String p2pfile = "";
    @SerializedName("rr2-service")
    public String rr2 = "";
    @SerializedName("registration")
    public String registration = "";
    @SerializedName("license")
    public String license = "";
    @SerializedName("audioRelay")
    public String audioRelay = "";
    @SerializedName("signalingRestful")
    public String signalingRestful = "";

    @SerializedName("feature")
    public Feature feature;
    @SerializedName("setting")
    public Setting setting;
    @SerializedName("webMail")
    public String webMail = "";
    @SerializedName("officeLicenseKey")
    public String officeLicenseKey = "";
    /**
     * Defaults to 1800 here and also inside Setting; the two are separate fields read from
     * different levels of the JSON.
     */
    @SerializedName("twofaSessionExpiry")
    public long twofaSessionExpiry = 1800;
    @SerializedName("eim")
    public String eim = "";
    @SerializedName("eimFile")
    public String eimFile = "";
    @SerializedName("webPortalUrl")
    public String webPortalUrl = "";//WebPortal url
    /**
     * null when absent, unlike the single audioRelay string, which defaults to "".
     */
    @SerializedName("audioRelayList")
    public String[] audioRelayList;
    @SerializedName("mode")
    public String mode = "";
    @SerializedName("voipCallerToCalleeCredits")
    public int voipCallerToCalleeCredits = 0;

    /**
     * A static nested class, so it can be created without an Entrance. Each flag defaults to true
     * except keyServer.
     */
    public static class Feature {
        @SerializedName("keyServer")
        public boolean keyServer = false;
        @SerializedName("officeLicense")
        public boolean officeLicense = true;
        @SerializedName("keyServerLdap")
        public boolean keyServerLdap = true;
        @SerializedName("alternativeEmailActivation")
        public boolean alternativeEmailActivation = true;
        @SerializedName("windowsLogin")
        public boolean windowsLogin = true;
    }

    /**
     * A non-static inner class, unlike Feature, so creating one with new requires an enclosing
     * Entrance instance.
     */
    public class Setting {
        @SerializedName("keyServer")
        public boolean keyServer = false;
        @SerializedName("domainKey")
        public String domainKey = "";
        @SerializedName("allowExternalDomainFriend")
        public boolean allowExternalDomainFriend = false;
        @SerializedName("enableP2P")
        public boolean enableP2P = true;
        @SerializedName("officeLicenseKey")
        public String officeLicenseKey = "";
        @SerializedName("twofaSessionExpiry")
        public long twofaSessionExpiry = 1800;
        /**
         * Stores one of the DEVICE_OWNER_AUTHENTICATION_ levels as an int, starting at NONE (0).
         */
        @SerializedName("jailbreak")
        public int jailbreak = DEVICE_OWNER_AUTHENTICATION_NONE;
    }

}

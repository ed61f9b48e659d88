/*
 * Snapshots service endpoints and flags from an Entrance into private fields at construction and
 * exposes them through getters. No setters exist, so new values require a new object. Several URL
 * getters resolve fallbacks in order: a dedicated value if non-empty, then the general restful
 * URL, then a fixed default. getP2PFileURL and geRR2FileURL skip the restful step.
 */
package bramevio.trueme.model.models;

import android.text.TextUtils;

import bramevio.trueme.cloud.ruby.model.Entrance;

import com.google.gson.Gson;

import util.AppLogger;

public class DomainEntrance {
    private final static String TAG = AppLogger.getTagPrefix() + "DomainEntrance";

    /**
     * Possible values returned by getDeviceOwnerAuthentication.
     */
    public static final int DEVICE_OWNER_AUTHENTICATION_NONE = 0;
    public static final int DEVICE_OWNER_AUTHENTICATION_BASIC = 1;
    public static final int DEVICE_OWNER_AUTHENTICATION_BIOMETRICS = 2;

    private int mDeviceOwnerAuthentication = DEVICE_OWNER_AUTHENTICATION_NONE;

    private boolean mBatch_push = false;
    private String mReason = "";
    private String mRestful = "";
    private String mNinjaRestful = "";
    private String mSignaling = "";
    private String mNinjaSignaling = "";
    private String mR2MelreZa = "";
    private String mP2PFile = "";
    private String mRR2 = "";
    private String audioRelay = "";
    private String[] audioRelayList = null;
    private String webMail = "";
    private String mOfficeLicenseKey = "";
    private long m2FASessionExpiry = 0;
    private String keyServerURL = "";
    private String mRegistration = "";
    private String mLicense = "";
    private String mAuthentication = "";
    private String mAuthentication52 = "";
    private String mApiGatewayURL = "";
    private String mWebPortalUrl = "";
    private String mMode = "";
    private int mVoipCallerToCalleeCredits = 0;

    private String mR2enterprise = "";
    private String mV2org = "";

    private boolean mbHasKeyServerAccessPermission;
    private boolean mCompatible;

    /**
     * entrance and entrance.setting must be non-null or this throws NullPointerException. The
     * whole entrance is serialized with Gson into the debug log. Each string is copied as-is, so a
     * null in the entrance replaces the empty default here.
     */
    public DomainEntrance(Entrance entrance) {
        AppLogger.logDebugIfEnabled(TAG, "DomainEntrance(Entrance) = " + new Gson().toJson(entrance));
        mbHasKeyServerAccessPermission = entrance.setting.keyServer;
        mCompatible = entrance.compatible;
        mBatch_push = entrance.batch_push;
        mReason = entrance.reason;
        mRestful = entrance.restful;
        mNinjaRestful = entrance.ninja;
        mNinjaSignaling = entrance.ninjasignaling;
        mR2MelreZa = entrance.r2Wallet;
        mSignaling = entrance.signaling;
        audioRelay = entrance.audioRelay;
        mP2PFile = entrance.p2pfile;
        mRR2 = entrance.rr2;
        mR2enterprise = entrance.r2enterprise;
        mV2org = entrance.v2org;
        audioRelayList = entrance.audioRelayList;
        webMail = entrance.webMail;
        mOfficeLicenseKey = entrance.officeLicenseKey;
        m2FASessionExpiry = entrance.twofaSessionExpiry;
        keyServerURL = entrance.keyServerURL;
        mRegistration = entrance.registration;
        mLicense = entrance.license;
        mAuthentication = entrance.authentication;
        mAuthentication52 = entrance.authentication52;
        mWebPortalUrl = entrance.webPortalUrl;
        mMode = entrance.mode;
        mVoipCallerToCalleeCredits = entrance.voipCallerToCalleeCredits;
    }

    public boolean hasKeyServerAccessPermission() {
        return mbHasKeyServerAccessPermission;
    }

    public boolean getEntranceCompatible() {
        return mCompatible;
    }

    public String getEntranceReason() {
        return mReason;
    }

    public String getRestfulURL() {
        return mRestful;
    }

    public String getNinjaRestfulURL() {
        return mNinjaRestful;
    }

    public String getV2orgURL() {
        return mV2org;
    }

    public String getEntranceSignaling() {
        return mSignaling;
    }

    public String getEntranceSignalingApiGatewayURL() {
        return mApiGatewayURL;
    }

    public String getEntranceAudioRelay() {
        return audioRelay;
    }

    /**
     * Returns the stored array itself, so a caller that changes its elements changes this object's
     * state, and the result can be null.
     */
    public String[] getEntranceAudioRelayList() {
        return audioRelayList;
    }

    public String getWebMail() {
        return webMail;
    }

    public String getOfficeLicenseKey() {
        return mOfficeLicenseKey;
    }

    public long get2FASessionExpiry() {
        return m2FASessionExpiry;
    }

    public String getKeyServerURL() {
        return keyServerURL;
    }

    /**
     * Falls back to the fixed default only when the entrance value is null or empty; the restful
     * URL is not consulted.
     */
    public String getP2PFileURL() {
        String p2pFileURL;
        if (!TextUtils.isEmpty(mP2PFile)) {
            p2pFileURL = mP2PFile;
        } else {
            p2pFileURL = "https://p2p.service.example/api/accounts/file/share";
        }

        return p2pFileURL;
    }

    public String getR2enterprise() {
        return mR2enterprise;
    }

    public String getMode() {
        return mMode;
    }

    public int getVoipCallerToCalleeCredits() {
        return mVoipCallerToCalleeCredits;
    }

    /**
     * Static and independent of any entrance data.
     */
    public static String getCheckVersionLevelInfoURL() {
        return "https://api.service.example";
    }

    public String getLicenseURL() {
        String licenseURL;
        if (!TextUtils.isEmpty(mLicense)) {
            licenseURL = mLicense;
        } else if (!TextUtils.isEmpty(mRestful)) {
            licenseURL = mRestful;
        } else {
            licenseURL = "https://api.service.example";
        }

        return licenseURL;
    }

    /**
     * Appends the websocket path and an empty client_id parameter, so the caller must append the
     * id. An empty mSignaling leaves a bare path, and a null one gives text starting with "null".
     */
    public String getRTCSignalingService() {
        return mSignaling + "/v1/rtc/ws?client_id=";
    }

    public boolean getEntranceBatchPush() {
        return mBatch_push;
    }

    public String getRR2URL() {
        return mRR2;
    }

    /**
     * Uses the same two-step fallback as getP2PFileURL.
     */
    public String geRR2FileURL(String vendorTag) {
        String rr2FileURL;
        if (!TextUtils.isEmpty(mRR2)) {
            rr2FileURL = mRR2;
        } else {
            rr2FileURL = "https://rr2.service.example";
        }

        return rr2FileURL;
    }

    /**
     * Checks mAuthentication52 first, then the restful URL, then a fixed default. mAuthentication
     * is not consulted here.
     */
    public String getSecondAuthURL() {
        String secondAuthURL;
        if (!TextUtils.isEmpty(mAuthentication52)) {
            secondAuthURL = mAuthentication52;
        } else if (!TextUtils.isEmpty(mRestful)) {
            secondAuthURL = mRestful;
        } else {
            secondAuthURL = "https://auth52.service.example";
        }

        return secondAuthURL;
    }

    public String getWebPortalUrl() {
        return mWebPortalUrl;
    }

    public String getR2MelreZaURL() {
        return mR2MelreZa;
    }

    public String getNinjaSignalingURL() {
        return mNinjaSignaling;
    }

    public int getDeviceOwnerAuthentication() {
        return mDeviceOwnerAuthentication;
    }

    /**
     * Uses the same three-step fallback as getLicenseURL, starting from the registration value.
     */
    public String getRegistrationURL() {
        String registrationURL;
        if (!TextUtils.isEmpty(mRegistration)) {
            registrationURL = mRegistration;
        } else if (!TextUtils.isEmpty(mRestful)) {
            registrationURL = mRestful;
        } else {
            registrationURL = "https://api.service.example";
        }
        return registrationURL;
    }
}

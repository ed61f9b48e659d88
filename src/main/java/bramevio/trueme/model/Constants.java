/*
 * Fixed tables shared across the app: failure reasons, display names for user roles, ISO 4217
 * currency codes, and groups of Android runtime permissions that are requested together.
 */
package bramevio.trueme.model;

import android.Manifest;

/**
 * Names and permission groups shared across the app.
 */
public class Constants {
    public enum FAIL_REASON {
        SIGNUP_CONTACT_INVALID,
        DELETE_GROUP_FAIL,
        SEND_GROUP_MSG_ALL_FAILED
    }

    // Index 0 is the moderator; 1 to 8 are the agent roles agent-o, -k, -f, -j, -q, -c, -x, -z.
    public static final String[] USER_ROLE_NAME_LIST = {
            "Moderator", "Agent O", "Agent K", "Agent F", "Agent J", "Agent Q", "Agent C", "Agent X", "Agent Z"
    };

    /**
     * Seventeen currency codes, in alphabetical order except for EUR, which is appended last.
     */
    public static final String[] CURRENCY_NAME_LIST = {
            "CNY", "GBP", "HKD", "IDR", "INR", "JPY", "KRW", "MMK", "MYR", "PHP", "RUB", "SGD", "THB", "TWD",
            "USD", "VND", "EUR"
    };

    public static final String[] READ_WRITE_PERMISSIONS_LIST = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Phone state and microphone access are requested together as one group.
     */
    public static final String[] PHONE_RECORD_PERMISSIONS_LIST = {
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO
    };

    public static final String[] COARSE_LOCATION_PERMISSIONS_LIST = {
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * ACCESS_BACKGROUND_LOCATION exists only from Android 10 (API 29); on older releases it is not
     * a runtime permission.
     */
    public static final String[] FINE_AND_BACKGROUND_LOCATION_PERMISSIONS_LIST = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION
    };

    /**
     * Overlaps the groups above, combining camera, microphone, phone state and storage into one
     * request.
     */
    public static final String[] DANGEROUS_PERMISSIONS_LIST = {
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
}

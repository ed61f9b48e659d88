/*
 * Keeps OOBE VIP state in public static fields (two codes, two pins, two accounts and two flags)
 * behind a lazily created singleton. clearOobeVipState returns all of them to empty strings and
 * false. resetOobeVipState clears only the accounts and the two flags and keeps the codes and
 * pins. Because the fields are static, every caller shares one copy, whether or not an instance
 * exists.
 */
package bramevio.trueme.model;

import android.content.Context;

import app.util.DebugLog;

public class VipManager {
    private static final String TAG = DebugLog.getTagPrefix() + "VipManager";

    private static VipManager sInstance;
    private Context mContext;

    /**
     * Public and static, so any code can read or write these directly without calling getInstance.
     */
    public static String oobe_vip_code_1 = "";
    public static String oobe_vip_code_2 = "";

    public static String oobe_vip_pin_1 = "";
    public static String oobe_vip_pin_2 = "";
    public static String oobe_vip_account_1 = "";
    public static String oobe_vip_account_2 = "";
    public static boolean oobe_vip_invite_code  = false;
    public static boolean oobe_vip_recover_pin  = false;

    private VipManager(final Context context) {
        if (context == null) {
            DebugLog.logError(TAG, "VipManager(): context should not be null");
            throw new RuntimeException("context should not be null");
        }

        mContext = context.getApplicationContext();
    }

    /**
     * With no instance yet, delegates to getInstance(Context) with the context from
     * ApplicationContextHelper.
     */
    public static VipManager getInstance()
    {
        if (sInstance == null) {
            return getInstance(ApplicationContextHelper.getInstance().getContext());
        }

        return sInstance;
    }

    public void clearOobeVipState() {
        DebugLog.logDebug(TAG, "clearOobeVipState()");
        oobe_vip_code_1 = "";
        oobe_vip_code_2 = "";

        oobe_vip_pin_1 = "";
        oobe_vip_pin_2 = "";
        oobe_vip_account_1 = "";
        oobe_vip_account_2 = "";
        oobe_vip_invite_code   = false;
        oobe_vip_recover_pin   = false;
    }

    public void resetOobeVipState() {
        DebugLog.logDebug(TAG, "resetOobeVipState()");
        oobe_vip_account_1 = "";
        oobe_vip_account_2 = "";
        oobe_vip_invite_code   = false;
        oobe_vip_recover_pin   = false;
    }

    /**
     * Creates the instance only when none exists; once one does, the context argument is ignored.
     */
    public static VipManager getInstance(final Context context) {
        if (sInstance == null) {
            synchronized (VipManager.class) {
                sInstance = new VipManager(context);
            }
        }
        return sInstance;
    }
}

/*
 * Holds an account expiry moment in milliseconds, built from a seconds value, and answers date and
 * remaining-time questions against the current clock. It also reads and writes a credit balance
 * through SharedPrefManager, choosing between wallet balances stored as JSON and a fallback token
 * count. getWarningMsgId combines the expiry checks to pick a localized warning.
 */
package bramevio.trueme.model.models;

import android.content.Context;
import android.text.TextUtils;

import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SharedPrefManager;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import util.AppLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class ExpiredTimeInfo {
    private static final String TAG = AppLogger.getTagPrefix() + "ExpiredTimeInfo";

    /**
     * Each constant is computed in int before widening to long. The largest, 86,400,000 for
     * ONE_DAY, fits, so none overflow, and TWO_WEEK is 1,209,600,000 ms.
     */
    public static final long ONE_DAY = 24*60*60*1000;
    public static final long ONE_DAY_SECONDS = 24*60*60;
    public static final long ONE_WEEK = 7*ONE_DAY;
    public static final long ONE_WEEK_SECONDS = 7*ONE_DAY_SECONDS;
    public static final long TWO_WEEK = 2*ONE_WEEK;
    public static final long TWO_WEEK_SECONDS = 2*ONE_WEEK_SECONDS;


    private boolean bShowed7DayWarning = false;
    private boolean bShowed1DayWarning = false;

    private long expireTime;

    /**
     * Expects seconds. Example: 1,700,000,000 is stored as 1,700,000,000,000 ms.
     */
    public ExpiredTimeInfo(long time) {
        this.expireTime = time * 1000;
    }

    public long getExpireTime() {
        return expireTime;
    }

    /**
     * Builds an instance whose expiry is one week before now, so isExpired reports true except
     * under the RR2 role rule. Dividing by 1000 drops the sub-second part.
     */
    public static ExpiredTimeInfo getFakeExpired(){
        ExpiredTimeInfo expiredTimeInfo = new ExpiredTimeInfo((System.currentTimeMillis() - ONE_WEEK)/1000);
        return expiredTimeInfo;
    }

    public boolean needShowHint() {

        return false;
    }

    /**
     * 0 means no expiry is known and yields "". Otherwise the date is formatted as year/month/day
     * in the device's current time zone.
     */
    public String getExpiredFullDate() {
        if (expireTime == 0 ) {
            AppLogger.logDebugIfEnabled(TAG, "getExpiredFullDate() no expired time ");
            return "";
        } else {
            TimeZone ts = Calendar.getInstance().getTimeZone();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
            formatter.setTimeZone(ts);
            return formatter.format(expireTime);
        }
    }

    /**
     * Returns 0 in fake mode. Otherwise it parses the stored wallet JSON and picks the V2 or D2
     * balance by preference. Gson returns null for null or empty input, which falls through to the
     * token count. Malformed JSON throws JsonSyntaxException, which is not caught here.
     */
    public double getCreditPoint() {
        AppLogger.logDebug(TAG, "getCreditPoint()");

        if ( SharedPrefManager.getInstance().loadIsFakeMode() ) {
            return 0.0;
        }

        Gson gson = new Gson();
        String walletJson = SharedPrefManager.getInstance().getMelreZaInfo();
        HDWalletInfo walletInfo = gson.fromJson(walletJson, HDWalletInfo.class);
        if(walletInfo != null) {
            if(SharedPrefManager.getInstance().isV2WalletNotD2()) {
                return walletInfo.getV2Balance();
            }
            return walletInfo.getD2Balance();

        }

        return SharedPrefManager.getInstance().getTToken();
    }

    /**
     * Converts seconds to milliseconds like the constructor and clears only the seven-day warning
     * flag.
     */
    public void setExpireTime(long time) {
        this.expireTime = time*1000;
        bShowed7DayWarning = false;
    }

    public void setCreditPoint(long token) { SharedPrefManager.getInstance().setTToken(token); }

    public String getExpireTimeInfo() {
        AppLogger.logDebug(TAG, "getExpireTimeInfo()");

        String strExpireTime = getExpiredFullDate();
        if (TextUtils.isEmpty(strExpireTime)) {
            return "";
        }

        Context context = ApplicationContextHelper.getInstance().getContext();
        return strExpireTime;
    }

    public String getSpanExpireTimeInfo() {
        AppLogger.logDebug(TAG, "getSpanExpireTimeInfo()");

        String strExpireTime = getExpiredFullDate();
        if (TextUtils.isEmpty(strExpireTime)) {
            return "";
        }

        Context context = ApplicationContextHelper.getInstance().getContext();
        return strExpireTime;
    }

    /**
     * Integer division truncates any leftover milliseconds.
     */
    public long getExpireTimeSeconds() {
        return this.expireTime /1000;
    }

    /**
     * Also true once already expired, because the remaining time is then negative.
     */
    public boolean isLessThen7Days(){

        long leftTime = expireTime - System.currentTimeMillis();
        boolean ret = (Long.valueOf(leftTime) < ONE_WEEK);
        return ret;
    }

    /**
     * Example: with 23 hours left, 82,800,000 < 86,400,000, so the result is true.
     */
    public boolean isLessThen1Day(){
        long leftTime = expireTime - System.currentTimeMillis();
        boolean ret = (leftTime < ONE_DAY);
        return ret;
    }

    /**
     * With ignore_for_rr2 true and the stored role RR2, the result is always false. An expiry
     * exactly equal to now counts as not expired.
     */
    public boolean isExpired(boolean ignore_for_rr2) {
        if ( ignore_for_rr2 && SharedPrefManager.getInstance().isRR2Role()){
            return false;
        }

        long now = System.currentTimeMillis();
        boolean ret = (now - expireTime > 0) ? true : false;
        return ret;
    }

    /**
     * Checks in order: expired, then under one day. Anything else, including more than seven days
     * left, gets the seven-day message.
     */
    public static String getWarningMsgId(Context context, ExpiredTimeInfo expiredTimeInfo) {
        if ( expiredTimeInfo.isExpired(true)) {
            return context.getString(R.string.account_expired_message);
        }

        if ( expiredTimeInfo.isLessThen1Day()) {
            return context.getString(R.string.account_will_be_expired_message, 1);
        }

        return context.getString(R.string.account_will_be_expired_message, 7);
    }
}

/*
 * Holds an integer call state for the process in a single instance that is read and written
 * through getInstance. getInstance() without a context falls back to the context from
 * ApplicationContextHelper.
 */
package bramevio.trueme.model;

import android.content.Context;

import util.AppLogger;

public class NFCCallStatusManager {
    private static final String TAG = AppLogger.getTagPrefix() + "NFCCallStatusManager";
    private static NFCCallStatusManager sInstance;
    private Context mContext;

    /**
     * Starts at 0. This class puts no range or meaning on the value and stores whatever
     * setCallingState receives.
     */
    private int mCallingState = 0;

    private NFCCallStatusManager(Context context) {
        if (context == null) {
            AppLogger.logError(TAG, "NFCCallStatusManager(): context should not be null");
            // exception: check CONTEXT
            throw new RuntimeException("context should not be null");
        }

        this.mContext = context.getApplicationContext();

    }

    /**
     * Returns the existing instance if there is one. Otherwise creating it needs
     * ApplicationContextHelper to supply a non-null context, or the constructor throws.
     */
    public static NFCCallStatusManager getInstance() {
        if (null != sInstance) {
            return sInstance;
        }

        return NFCCallStatusManager.getInstance(ApplicationContextHelper.getInstance().getContext());
    }

    public static NFCCallStatusManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (NFCCallStatusManager.class) {
                sInstance = new NFCCallStatusManager(context);
            }
        }
        return sInstance;
    }

    public int getCallingState() {
        return mCallingState;
    }

    public void setCallingState(int callingState) {
        this.mCallingState = callingState;
    }
}

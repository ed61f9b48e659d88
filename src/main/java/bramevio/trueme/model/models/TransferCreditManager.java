/*
 * Process-wide singleton holding one int calling state. It is created lazily from an application
 * context, and the no-argument getInstance() supplies the context from ApplicationContextHelper on
 * the first call.
 */
package bramevio.trueme.model.models;

import android.content.Context;

import bramevio.trueme.model.ApplicationContextHelper;

import util.AppLogger;

public class TransferCreditManager {

    private static final String TAG = AppLogger.getTagPrefix() + "TransferCreditManager";

    private static TransferCreditManager sInstance = null;

    /**
     * Starts at 0. The class only stores and returns it, so the meaning of each value comes from
     * callers.
     */
    private int mCallingState = 0;
    private Context mContext;

    /**
     * Throws RuntimeException on a null context. Only the application context is kept, so the
     * instance does not hold a shorter-lived context.
     */
    private TransferCreditManager(Context context) {
        if (context == null) {
            AppLogger.logError(TAG, "TransferCreditManager(): context should not be null");
            throw new RuntimeException("context should not be null");
        }

        this.mContext = context.getApplicationContext();
    }

    public static TransferCreditManager getInstance() {
        if (sInstance == null) {
            return getInstance(ApplicationContextHelper.getInstance().getContext());
        }

        return sInstance;
    }

    /**
     * Builds the instance on the first call only; later calls return it and ignore their context
     * argument.
     */
    public static TransferCreditManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (TransferCreditManager.class) {
                sInstance = new TransferCreditManager(context);
            }
        }

        return sInstance;
    }

    public int getCallingState() {
        return mCallingState;
    }

    public void setCallingState(int callingState) {
        mCallingState = callingState;
    }
}

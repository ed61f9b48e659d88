package bramevio.trueme.model;

import android.content.Context;

/**
 * Holds the application context for code that has no context of its own. App.onCreate sets it.
 */
public class ApplicationContextHelper {
    private static ApplicationContextHelper sInstance;
    private Context mContext;

    public static synchronized ApplicationContextHelper getInstance() {
        if (sInstance == null) {
            sInstance = new ApplicationContextHelper();
        }
        return sInstance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}

package cleanup;

import android.content.Context;

import app.database.dao.RubyDatabaseHelper;
import bramevio.trueme.model.SharedPrefManager;
import util.FileUtils;

/**
 * Removes the user's data kept by the app on this device: the database tables, the R2 preferences
 * and the stored files.
 */
public class AppDataCleaner {

    public static void clear(Context context) {
        if (context == null) {
            return;
        }
        RubyDatabaseHelper.clearDatabase();
        SharedPrefManager.getInstance().clearAllData();
        FileUtils.clearAllFiles(context);
    }
}

/*
 * Maps each email address to a notification id that stays fixed while the process lives, held in a
 * static map that nothing here clears. A null address is logged as an error and yields -1.
 */
package app.util;

import java.util.HashMap;
import java.util.Map;

public abstract class NotificationIdHelper {
    private static final String logTag = DebugLog.getTagPrefix() + "NotificationUtils";
    private static Map contactNotificationIds = new HashMap();
    private static int nextNotificationId = 3001;

    public static int getNotificationId(String email) {
        DebugLog.logDebug(logTag, "getNotificationID()");

        if (email == null) {
            DebugLog.logError(logTag, "getNotificationID() contactEmail should not be null");
            return -1;
        }

        Integer notificationID;
        if (contactNotificationIds.get(email) == null) {
            // The counter is incremented before use, so the first id issued is 3002. On reaching
            // 5000 it restarts at 3001, which keeps ids within 3001..4999.
            nextNotificationId += 1;
            if (nextNotificationId >= 5000) {
                nextNotificationId = 3001;
            }
            notificationID=nextNotificationId;
            contactNotificationIds.put(email, notificationID);
        } else {
            notificationID= (Integer) contactNotificationIds.get(email);
        }

        DebugLog.logDebugIfEnabled(logTag, "getNotificationID() notificationID: " + notificationID);

        return notificationID;
    }
}

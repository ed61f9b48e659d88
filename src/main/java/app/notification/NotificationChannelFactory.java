package app.notification;

import android.app.NotificationChannel;

/**
 * Makes the notification channels NotificationHelper registers (Android O and later): id, the name
 * the system settings show, and the importance.
 */
final class NotificationChannelFactory {

    private NotificationChannelFactory() {
    }

    static NotificationChannel create(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}

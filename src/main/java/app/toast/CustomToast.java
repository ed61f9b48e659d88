package app.toast;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts shown from services, with the application context.
 */
public final class CustomToast {
    private CustomToast() {
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context.getApplicationContext(), text, duration);
    }
}

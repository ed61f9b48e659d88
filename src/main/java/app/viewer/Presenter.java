package app.viewer;

import android.content.Intent;

/**
 * Contract the viewer activity drives: parse the launch intent, later release via onDestroy.
 */
public interface Presenter {

    // Input data into activity
    void parseIntent(Intent intent);

    // Releasing resources and clean
    void onDestroy();
}

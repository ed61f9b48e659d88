/*
 * Shows one bulletin post on its own screen. onCreate reads the date-time and the post text from
 * the launching intent, puts the date-time in the title bar and the post in the body view, and the
 * back button closes the screen with RESULT_OK.
 */
package bramevio.trueme.ui.rr2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import util.AppLogger;

import bramevio.trueme.ui.widget.BasePinCodeActivity;

import com.fiziico.r2.R;

public class RR2BulletinFullPostActivity extends BasePinCodeActivity implements View.OnClickListener {

    private static final String logTag = AppLogger.getTagPrefix() + "AboutActivity";

    /**
     * Starts empty, but it is replaced by the extra's value, which is null when the intent lacks
     * that key.
     */
    private String dateTime = "";
    private String fullPost = "";

    @Override
    public void onClick(View view) {
        // Only the back view is handled; the listener is attached only when an intent is present.
        if (view.getId() == R.id.back) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(logTag, "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bulletin_full_post);
        setSnackbarContainer(findViewById(R.id.base_container));

        Intent data = getIntent();
        if (data != null) {
            dateTime = data.getStringExtra("date_time");
            fullPost = data.getStringExtra("bulletin_full_post");

            TextView titleTextView = findViewById(R.id.title);
            // The back listener is wired inside the intent branch, so without an intent the back
            // view gets no click handler.
            findViewById(R.id.back).setOnClickListener(this);
            titleTextView.setText(dateTime);
            titleTextView.setVisibility(View.VISIBLE);

            TextView twitterFullPost = findViewById(R.id.twitter_full_post);
            twitterFullPost.setText(fullPost);
        }
    }

    @Override
    protected void onDestroy() {
        AppLogger.logDebug(logTag, "onDestroy()");
        super.onDestroy();
    }
}

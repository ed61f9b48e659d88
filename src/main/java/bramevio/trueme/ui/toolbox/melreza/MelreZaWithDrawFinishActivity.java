/*
 * Shows a success screen for a finished withdrawal, with the receiver address and a formatted time
 * taken from the launching intent. It closes at once when either extra is missing or the timestamp
 * is 0. Back presses are swallowed, so after that the exit button is the way out.
 */
package bramevio.trueme.ui.toolbox.melreza;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import bramevio.trueme.ui.widget.BaseAppCompatActivity;

import com.fiziico.r2.R;

import util.AppLogger;
import util.FileUtils;

public class MelreZaWithDrawFinishActivity extends BaseAppCompatActivity
        implements View.OnClickListener {
    private static final String TAG = AppLogger.getTagPrefix() + "D2WalletWithDrawFinishActivity";

    /**
     * Extra keys that the confirm screen uses when it starts this one. The address is read as a
     * string and the timestamp as an int.
     */
    public static final String WITH_DRAWFINISH_ACTIVITY_ADDREESS_KEY = "MelreZaWithDrawFinishActivity.Address";
    public static final String WITH_DRAWFINISH_ACTIVITY_TIMESTAMP_KEY = "MelreZaWithDrawFinishActivity.TimeStamp";
    private TextView titleView;
    private TextView descriptionView;
    private TextView summaryView;

    private Button exitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.logDebug(TAG, "onCreate()");

        Intent intent = getIntent();
        if (intent != null) {
            String completeAddress = intent.getStringExtra(WITH_DRAWFINISH_ACTIVITY_ADDREESS_KEY);
            // 0 is both the default for a missing extra and a rejected value, so a timestamp of 0
            // also closes the screen.
            int completeTimestamp = intent.getIntExtra(WITH_DRAWFINISH_ACTIVITY_TIMESTAMP_KEY, 0);
            // On a missing address or timestamp, the screen closes before setContentView, so no
            // layout is inflated.
            if (TextUtils.isEmpty(completeAddress)) {
                AppLogger.logError(TAG, "address is null");
                finish();
                return;
            }
            if (completeTimestamp == 0) {
                AppLogger.logError(TAG, "timestamp is null");
                finish();
                return;
            }
            setContentView(R.layout.d2_wallet_withdraw_finish);
            titleView = findViewById(R.id.finish_title);
            descriptionView = findViewById(R.id.finish_description);
            summaryView = findViewById(R.id.finish_summary);
            titleView.setText(getString(R.string.label_text_send_out_usdt_success));
            descriptionView.setText(getString(R.string.label_text_send_out_usdt_receiver_address, completeAddress));
            // The timestamp is scaled by 1000 before formatting. The 1000L keeps the
            // multiplication in long: 3,000,000 times 1000 is 3,000,000,000, which is above the
            // int maximum.
            summaryView.setText(FileUtils.formatDateTime(completeTimestamp * 1000L));
        }

        exitButton = findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLogger.logDebug(TAG, "onStart()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.logDebug(TAG, "onResume()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLogger.logDebug(TAG, "onPause()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLogger.logDebug(TAG, "onStop()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.logDebug(TAG, "onDestroy()");
    }

    @Override
    public void onBackPressed() {
        AppLogger.logDebug(TAG, "onBackPressed()");
    }

    @Override
    public void onClick(View v) {
        // A null view is ignored, as are ids other than exit_button.
        if(v == null) return;
        switch (v.getId()) {
            case R.id.exit_button:
                finish();
                break;
            default:
                break;
        }
    }
}

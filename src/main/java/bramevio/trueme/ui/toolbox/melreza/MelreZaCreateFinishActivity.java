/*
 * Shows the result screen after a creation step. It shows the description text only when the
 * boolean extra "MelreZaCreateFinishActivity.Email" is true. The back arrow and the system back
 * key both open MelreZaCoinHistoryActivity and then finish this screen, so the user cannot return
 * here.
 */
package bramevio.trueme.ui.toolbox.melreza;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import bramevio.trueme.ui.widget.BaseAppCompatActivity;

import com.fiziico.r2.R;

import app.util.DebugLog;

@SuppressLint("LongLogTag")
public class MelreZaCreateFinishActivity extends BaseAppCompatActivity implements View.OnClickListener {

    private static final String TAG = DebugLog.getTagPrefix() + "D2WalletCreateFinishActivity";

    private TextView descriptionView = null;

    private boolean emailSent = false;


    private void navigateToCoinHistory() {
        Intent intent = new Intent(getApplicationContext(), MelreZaCoinHistoryActivity.class);
        // NEW_TASK is needed because the start goes through the application context rather than an
        // activity. CLEAR_TOP reuses an existing history screen and removes activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getApplicationContext().startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        DebugLog.logDebug(TAG, "onBackPressed()");
        // Replaces the default back behaviour and does not call super.onBackPressed.
        navigateToCoinHistory();
        finish();
    }

    @Override
    public void onClick(View view) {
        if(null != view) {
            switch(view.getId()) {
                default:
                    break;
                case R.id.back:
                    navigateToCoinHistory();
                    finish();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.logDebug(TAG, "onCreate()");
        setContentView(R.layout.d2_wallet_create_success_activity_finish);

        findViewById(R.id.back).setOnClickListener(this);

        Intent intent = getIntent();
        // With no intent, descriptionView stays null and its visibility is left as the layout sets
        // it.
        if(null != intent) {
            emailSent = intent.getBooleanExtra("MelreZaCreateFinishActivity.Email", false);

            descriptionView = findViewById(R.id.finish_description);

            if(emailSent) {
                descriptionView.setVisibility(View.VISIBLE);
            }
            else {
                descriptionView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.logDebug(TAG, "onDestroy()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        DebugLog.logDebug(TAG, "onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.logDebug(TAG, "onResume()");
    }

    @Override
    protected void onStart() {
        super.onStart();
        DebugLog.logDebug(TAG, "onStart()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        DebugLog.logDebug(TAG, "onStop()");
    }
}

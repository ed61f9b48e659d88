/*
 * Shows the end-of-session screen chosen by the role extra: the moderator layout for "Moderator"
 * in any case, and the participant-leave layout for any other non-empty role. Both show the time
 * extra as the summary and, when the expired extra is true, an expired-room message in the credit
 * view. Back does nothing, so the exit button is the only way out on this screen.
 */
package bramevio.trueme.example;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bramevio.trueme.ui.widget.BaseAppCompatActivity;

import app.util.DebugLog;

import com.fiziico.r2.R;

public class NFCFinishActivity extends BaseAppCompatActivity implements View.OnClickListener {

    private static final String TAG = DebugLog.getTagPrefix() + "NFCFinishActivity";

    private TextView titleView;
    private TextView descriptionView;
    private TextView summaryView;
    private TextView creditView;
    private Button exitButton;

    /**
     * super is not called, so back only logs and the activity stays open.
     */
    @Override
    public void onBackPressed() {
        DebugLog.logDebug(TAG, "onBackPressed()");
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.exit_button:
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugLog.logDebug(TAG, "onCreate()");

        Intent intent = getIntent();

        int creditValue = 0;
        String role = "";
        String averageTime = "";
        String msgError = "";
        boolean expired = false;

        if (intent != null) {
            // Missing extras give 0 and false for the primitives and null for the strings, which
            // the role check below treats as empty.
            creditValue = intent.getIntExtra("NFCFinishActivity.Credit", 0);
            role = intent.getStringExtra("NFCFinishActivity.Role");
            averageTime = intent.getStringExtra("NFCFinishActivity.Time");
            msgError = intent.getStringExtra("NFCFinishActivity.Error");
            expired = intent.getBooleanExtra("NFCFinishActivity.Expired", false);

            DebugLog.logDebugIfEnabled(TAG, "role = " + role);
            DebugLog.logDebugIfEnabled(TAG, "expired = " +expired);
        } else {
            // With no intent the participant layout is set here, and the role check below is
            // skipped because role stays "".
            setContentView(R.layout.nfc_activity_participant_leave);
        }

        // An empty or missing role skips both layout branches.
        if (!TextUtils.isEmpty(role)) {
            if (role.equalsIgnoreCase("Moderator")) {
                setContentView(R.layout.nfc_activity_moderator_finish);

                titleView = findViewById(R.id.nfc_finish_title);
                descriptionView = findViewById(R.id.nfc_finish_description);
                summaryView = findViewById(R.id.nfc_finish_summary);
                creditView = findViewById(R.id.nfc_finish_credit);

                summaryView.setText(averageTime);

                // In the moderator layout only the credit text changes; its visibility is not
                // touched.
                if (expired) {
                    creditView.setText(getString(R.string.dialog_message_join_room_expired));
                }

            } else {
                setContentView(R.layout.nfc_activity_participant_leave);

                titleView = findViewById(R.id.nfc_finish_title);
                descriptionView = findViewById(R.id.nfc_finish_description);
                summaryView = findViewById(R.id.nfc_finish_summary);

                // In the participant layout the credit view and divider are made visible only when
                // expired, and the credit view is looked up only then.
                if (expired) {
                    creditView = findViewById(R.id.nfc_finish_credit);
                    creditView.setText(getString(R.string.dialog_message_join_room_expired));

                    creditView.setVisibility(View.VISIBLE);

                    RelativeLayout lineDivider = findViewById(R.id.list_item_line_divider);
                    lineDivider.setVisibility(View.VISIBLE);
                }

                summaryView.setText(averageTime);
            }
        }

        TextView summaryView = findViewById(R.id.summary);

        // The exit button listener is set for whichever layout was chosen above.
        exitButton = findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);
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

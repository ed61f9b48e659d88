/*
 * Reads the multi-sign reply passed as JSON in the intent and fills three text views: the topic,
 * the agree, disagree and needed counts, and one line per participant. A missing or empty extra
 * makes Gson return null, and the screen then finishes without filling any view.
 */
package bramevio.trueme.ui.toolbox.d2box;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import util.AppLogger;
import app.util.WalletUtils;

import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetMultiSignStatusResp;
import bramevio.trueme.ui.widget.BaseAppCompatActivity;

import com.fiziico.r2.R;
import com.google.gson.Gson;

/**
 * Shows the sign status of a multi-sign request: the counts of agreeing and disagreeing signers
 * against the number needed, and each participant's answer. LandingPageActivity passes the
 * server's reply as JSON.
 */
public class MultiSignStatusActivity extends BaseAppCompatActivity {

    private static final String TAG = AppLogger.getTagPrefix() + "MultiSignStatusActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.logDebug(TAG, "onCreate()");
        setContentView(R.layout.activity_multi_sign_status);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        GetMultiSignStatusResp resp = new Gson().fromJson(
                getIntent().getStringExtra("MultiSignStatusActivity.Resp"), GetMultiSignStatusResp.class);
        if (resp == null) {
            finishIfAlive();
            return;
        }
        ((TextView) findViewById(R.id.multi_sign_topic)).setText(resp.topic);
        ((TextView) findViewById(R.id.multi_sign_counts)).setText(getString(R.string.label_text_multi_sign_counts,
                resp.agree_no, resp.disagree_no, resp.goal_keeper_number));
        // Each participant adds one line: the account, two spaces, the chosen option or "-" when
        // there is none, then the time if one is set. An example is "alice  agree  <time>".
        StringBuilder participants = new StringBuilder();
        // A null participant list leaves the text view empty instead of failing.
        if (resp.participants != null) {
            for (GetMultiSignStatusResp.Participants participant : resp.participants) {
                participants.append(participant.account).append("  ")
                        .append(participant.option == null ? "-" : participant.option);
                // A zero or negative timestamp means no time, so it is left off. The 1000L makes
                // the product a long: for example, 1600000000 becomes 1600000000000, which is past
                // the int range.
                if (participant.timestamp > 0) {
                    participants.append("  ").append(WalletUtils.formatDateTime(participant.timestamp * 1000L));
                }
                participants.append('\n');
            }
        }
        ((TextView) findViewById(R.id.multi_sign_participants)).setText(participants);
    }
}

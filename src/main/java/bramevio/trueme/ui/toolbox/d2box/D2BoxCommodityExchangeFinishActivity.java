/*
 * Shows the result screen after a commodity ticket redemption has been confirmed. onCreate decodes
 * the R2BoxContent passed as JSON in the intent and finishes at once when it is missing or has no
 * type. Otherwise it fills the title, count, description, transaction id and a formatted date from
 * the intent extras. Unless it returned early, onCreate ends by broadcasting the "premium_d2box"
 * action, and the system back key is ignored so only the exit and back views close the screen.
 */
package bramevio.trueme.ui.toolbox.d2box;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import util.AppLogger;
import app.util.WalletUtils;

import bramevio.trueme.cloud.ruby.model.R2BoxContent;
import bramevio.trueme.ui.widget.BaseAppCompatActivity;

import com.fiziico.r2.R;
import com.google.gson.Gson;

public class D2BoxCommodityExchangeFinishActivity extends BaseAppCompatActivity implements View.OnClickListener {

    private static final String TAG = AppLogger.getTagPrefix() + "D2BoxCommodityExchangeFinishActivity";
    private Button exitButton;
    private TextView titleView;
    private TextView redeemCountsView;
    private TextView descriptionView;
    private TextView transactionView;
    private TextView summaryView;

    /**
     * Overridden without calling super, so the system back key does nothing here.
     */
    @Override
    public void onBackPressed() {
        AppLogger.logDebug(TAG, "onBackPressed()");
    }

    @Override
    public void onClick(View v) {
        // The exit button and the back view both just finish the activity; each id is checked
        // separately.
        if (v != null && v.getId() == R.id.exit_button) {
            finish();
        }
        if (v != null && v.getId() == R.id.back) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.logDebug(TAG, "onCreate()");
        setContentView(R.layout.d2_box_commodity_exchange_activity_finish);

        exitButton = (Button) findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);

        Intent intent = getIntent();
        if (intent != null) {
            Gson gson = new Gson();
            String contentJson = intent.getStringExtra("D2BoxCommodityExchangeFinishActivity.R2BoxContent");
            // Gson yields null for a null or empty JSON string, which sends the activity to
            // finishIfAlive below.
            R2BoxContent content = gson.fromJson(contentJson, R2BoxContent.class);
            if (content == null) {
                finishIfAlive();
                return;
            }
            // A decoded object without a type is treated as invalid too, and the broadcast at the
            // end of onCreate is skipped by the return.
            if (TextUtils.isEmpty(content.type)) {
                finishIfAlive();
                return;
            }
            int counts = content.counts;
            // The value is in seconds (the confirm screen puts the response's long timestamp) and
            // defaults to 0 when missing. For example, 90 becomes 90000 ms.
            long oldExpiry = intent.getLongExtra("D2BoxCommodityExchangeFinishActivity.Old.Expiry", 0);
            String transactionId = intent.getStringExtra("D2BoxCommodityExchangeFinishActivity.TransactionId");

            titleView = (TextView) findViewById(R.id.finish_title);
            redeemCountsView = (TextView) findViewById(R.id.redeem_counts);
            descriptionView = (TextView) findViewById(R.id.finish_description);
            transactionView = (TextView) findViewById(R.id.finish_transaction);
            summaryView = (TextView) findViewById(R.id.finish_summary);

            titleView.setText(getString(R.string.label_text_commodity_ticket_exchange_success));
            // The count is shown with an "X " prefix, so 3 becomes "X 3".
            redeemCountsView.setText("X "+String.valueOf(counts));
            // Category and type are joined with a single space.
            descriptionView.setText(content.category+" "+content.type);
            transactionView.setText(transactionId);
            summaryView.setText(WalletUtils.formatDateTime(oldExpiry*1000L));
        }
        // Reached when the content was valid and also when the intent was null.
        Intent playIntent = new Intent("premium_d2box");
        this.sendBroadcast(playIntent);
    }

    /**
     * The remaining lifecycle overrides only delegate to super and log.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.logDebug(TAG, "onDestroy()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLogger.logDebug(TAG, "onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.logDebug(TAG, "onResume()");
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLogger.logDebug(TAG, "onStart()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLogger.logDebug(TAG, "onStop()");
    }
}

/*
 * Shows the result of a completed premium redemption and then tells listeners that the exchange is
 * done. onCreate parses a RedeemR2PremiumTicketPayload from a JSON extra with Gson and picks a
 * success title from its type. It then shows the redeemed count and formats the new and old expiry
 * extras as dates. Invalid input (no payload, or an empty type) closes the screen before anything
 * is shown or broadcast. The system back key is swallowed, so the exit button, handled in onClick,
 * is the way out.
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

import bramevio.trueme.cloud.ruby.model.d2.r2d2.RedeemR2PremiumTicketPayload;
import bramevio.trueme.ui.widget.BaseAppCompatActivity;

import com.fiziico.r2.R;
import com.google.gson.Gson;

public class PremiumExchangeFinishActivity extends BaseAppCompatActivity
        implements View.OnClickListener {
    private static final String LOG_TAG =
            AppLogger.getTagPrefix() + PremiumExchangeFinishActivity.class.getSimpleName();

    private Button exitButton;
    private TextView finishTitleView;
    private TextView redeemCountsView;
    private TextView finishDescriptionView;
    private TextView finishSummaryView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.logDebug(LOG_TAG, "onCreate()");

        setContentView(R.layout.premium_exchange_activity_finish);

        exitButton = findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);

        // get data from bundle
        Intent intent = getIntent();
        if (intent != null) {
            String redeemPayload = intent.getStringExtra("PremiumExchangeFinishActivity.Redeem.Payload");
            Gson gson = new Gson();
            // Gson returns null for a missing (null) extra, and the next check turns that into an
            // early finish.
            RedeemR2PremiumTicketPayload redeemR2PremiumTicketPayload = gson.fromJson(redeemPayload, RedeemR2PremiumTicketPayload.class);

            if (redeemR2PremiumTicketPayload == null) {
                finishIfAlive();
                return;
            }
            // type drives the title choice below, so an empty value ends the screen; both early
            // returns also skip the broadcast at the end of onCreate.
            if (TextUtils.isEmpty(redeemR2PremiumTicketPayload.type)) {
                finishIfAlive();
                return;
            }
            String typeJson = gson.toJson(redeemR2PremiumTicketPayload);
            AppLogger.logDebugIfEnabled(LOG_TAG, "RedeemR2PremiumTicketPayload = " + typeJson);

            int counts = redeemR2PremiumTicketPayload.counts;
            String type = redeemR2PremiumTicketPayload.type;

            // Both expiries default to 0 when the extra is absent, which formats as the start of
            // the epoch rather than failing.
            long newExpiry = intent.getLongExtra("PremiumExchangeFinishActivity.New.Expiry", 0);
            long oldExpiry = intent.getLongExtra("PremiumExchangeFinishActivity.Old.Expiry", 0);

            finishTitleView = findViewById(R.id.finish_title);
            redeemCountsView = findViewById(R.id.redeem_counts);
            finishDescriptionView = findViewById(R.id.finish_description);
            finishSummaryView = findViewById(R.id.finish_summary);

            // Matching is case-insensitive, so a type of PREMIUM_TICKET also takes this branch.
            if (redeemR2PremiumTicketPayload.type.equalsIgnoreCase("premium_ticket")) {
                String title = getString(R.string.label_text_r2_premium_ticket_exchange_success);
                finishTitleView.setText(title);
            } else if (redeemR2PremiumTicketPayload.type.equalsIgnoreCase("promotion_ticket")) {
                String title = getString(R.string.label_text_r2_premium_voucher_exchange_success);
                finishTitleView.setText(title);
            } else {
                // For any other type, the title is formatted with the count and the raw type
                // string, and the two expiry lines are hidden; they are still filled in below but
                // stay invisible.
                String title = getString(R.string.dialog_message_confirm_redeem_share_rr2_type2_to_contact_success, counts, type);
                finishTitleView.setText(title);

                finishDescriptionView.setVisibility(View.GONE);
                finishSummaryView.setVisibility(View.GONE);
            }

            // The count is shown for every type, as a plain decimal string.
            redeemCountsView.setText(String.valueOf(counts));

            // The expiry extras hold seconds, and multiplying by 1000 gives the milliseconds the
            // formatter takes, e.g. 86400 becomes 86400000.
            String datetime = WalletUtils.formatDateYearMonthDay(newExpiry * 1000);
            String description = getString(R.string.label_text_r2_premium_exchange_expiry_date_changed, datetime);
            finishDescriptionView.setText(description);

            // The old expiry is formatted with a time of day, unlike the date-only form used for
            // the new expiry.
            String summary = WalletUtils.formatDateTime(oldExpiry * 1000);
            finishSummaryView.setText(summary);
        }

        // notify that the exchange is done
        Intent updateIntent = new Intent("premium_d2box");
        // Sent whenever onCreate reaches this point, including when the activity was started
        // without an intent, but not after the early finishes above.
        sendBroadcast(updateIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLogger.logDebug(LOG_TAG, "onStart()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLogger.logDebug(LOG_TAG, "onStop()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.logDebug(LOG_TAG, "onResume()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLogger.logDebug(LOG_TAG, "onPause()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.logDebug(LOG_TAG, "onDestroy()");
    }

    /**
     * super is not called, so back presses are dropped entirely and only the exit button closes
     * the screen.
     */
    @Override public void onBackPressed() {
        AppLogger.logDebug(LOG_TAG, "onBackPressed()");
        // back navigation is disabled on this screen
    }

    @Override
    public void onClick(View v) {
        // A null view is ignored rather than dereferenced.
        if (null == v) {
            return;
        }
        int viewId = v.getId();
        switch (viewId) {
            case R.id.exit_button:
                finish();
                break;
        }
    }
}

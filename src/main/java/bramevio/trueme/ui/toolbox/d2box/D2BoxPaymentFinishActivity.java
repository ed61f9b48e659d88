package bramevio.trueme.ui.toolbox.d2box;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import util.AppLogger;

import bramevio.trueme.ui.widget.BaseAppCompatActivity;

import com.fiziico.r2.R;

/**
 * Result screen shown after a commodity payment is approved on the landing page. It shows the
 * commodity, the paid credit and the time that LandingPageActivity puts in the extras.
 */
public class D2BoxPaymentFinishActivity extends BaseAppCompatActivity implements View.OnClickListener {

    private static final String TAG = AppLogger.getTagPrefix() + "D2BoxPaymentFinishActivity";

    @Override
    public void onClick(View v) {
        if (v != null && (v.getId() == R.id.exit_button || v.getId() == R.id.back)) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.logDebug(TAG, "onCreate()");
        setContentView(R.layout.d2_box_commodity_exchange_activity_finish);
        findViewById(R.id.exit_button).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);

        Intent intent = getIntent();
        ((TextView) findViewById(R.id.finish_title)).setText(R.string.label_text_commodity_payment_success);
        ((TextView) findViewById(R.id.finish_description))
                .setText(intent.getStringExtra("D2BoxPaymentFinishActivity.Commodity"));
        ((TextView) findViewById(R.id.redeem_counts))
                .setText(intent.getStringExtra("D2BoxPaymentFinishActivity.Credit"));
        ((TextView) findViewById(R.id.finish_summary))
                .setText(intent.getStringExtra("D2BoxPaymentFinishActivity.TimeStamp"));
        // The tickets and the box list change with a payment, as after a redeem.
        sendBroadcast(new Intent("premium_d2box"));
    }
}

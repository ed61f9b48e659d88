/*
 * Shows the result screen for a finished payment, built from four intent extras: the store QR code
 * as JSON, the charge response as JSON, a coin name, and a credit amount. onCreate parses both
 * JSON payloads with Gson and closes the screen at once if either is missing. Otherwise it fills
 * the title, amount, store line, charge time and a fiat equivalent into one layout. A coin name of
 * "X Point" switches the colours, title text and image. The fiat value comes either from fake mode
 * or from the stored wallet info's exchange rate. The screen is left only through the exit button
 * or the back view.
 */
package bramevio.trueme.ui.toolbox.melreza;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import bramevio.trueme.cloud.ruby.model.d2.MelreZaQRCode;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.ChargeByQRCodeResponse;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.ui.widget.BaseAppCompatActivity;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import util.AppLogger;
import app.util.WalletUtils;

public class MelreZaPaymentFinishActivity extends BaseAppCompatActivity implements View.OnClickListener {

    private static final String TAG = AppLogger.getTagPrefix() + "D2WalletPaymentFinishActivity";

    private TextView titleText;
    private TextView descriptionText;
    private TextView summaryText;
    private TextView creditsText;
    private TextView currencyText;
    private TextView coinNameText;

    private Button exitButton;

    private MelreZaQRCode qrCode;
    /**
     * Parsed from the intent JSON in onCreate. Both are non-null whenever the layout has been
     * filled, because a null value for either ends onCreate early.
     */
    private ChargeByQRCodeResponse chargeResponse;

    /**
     * On Back Pressed
     * Override - BackPressed
     */
    @Override
    public void onBackPressed() {
        // Does not call super, so the system back key leaves this screen open. The screen can only
        // be closed from onClick.
        AppLogger.logDebug(TAG, "onBackPressed()");
    }

    /**
     * On Click a view
     *
     * @param view (View)
     */
    @Override
    public void onClick(View view) {
        // The exit button and the back view both just finish the activity. Any other clicked view
        // is ignored.
        if (view != null) {
            if (view.getId() == R.id.exit_button) {
                finish();
            }

            if (view.getId() == R.id.back) {
                finish();
            }
        }
    }

    /**
     * On Create
     *
     * @param savedInstanceState (Bundle)
     *                           Override - onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.logDebug(TAG, "onCreate()");

        Intent intent = getIntent();
        if (intent != null) {
            String qrCodeJSON = intent.getStringExtra("MelreZaPaymentFinishActivity.Store");
            String chargeJSON = intent.getStringExtra("MelreZaPaymentFinishActivity.Charge");
            String coinName = intent.getStringExtra("MelreZaPaymentFinishActivity.CoinName");
            // Defaults to 0 when the extra is absent. This extra, not the amount inside the charge
            // response, is the amount shown on screen and used for the fiat equivalent.
            double credits = intent.getDoubleExtra("MelreZaPaymentFinishActivity.Credit", 0);
            // Gson returns null for a null JSON string, so a missing extra ends up in the null
            // checks below.
            qrCode = new Gson().fromJson(qrCodeJSON, MelreZaQRCode.class);
            chargeResponse = new Gson().fromJson(chargeJSON, ChargeByQRCodeResponse.class);

            // If either payload is missing, the screen closes before setContentView, since it
            // would have no layout and no click listeners.
            if (qrCode == null) {
                AppLogger.logError(TAG, "melreZaQRCode is null");
                finish();
                return;
            }

            if (chargeResponse == null) {
                AppLogger.logError(TAG, "chargeByQRCodeResponse is null");
                finish();
                return;
            }

            // Both objects are serialized again only for debug logging.
            AppLogger.logDebugIfEnabled(TAG, "melreZaQRCode = " + (new Gson().toJson(qrCode)));
            AppLogger.logDebugIfEnabled(TAG, "chargeByQRCodeResponse = " + (new Gson().toJson(chargeResponse)));
            setContentView(R.layout.d2_wallet_activity_finish);
            creditsText = findViewById(R.id.d2_wallet_transfer_credits);
            coinNameText = findViewById(R.id.d2_wallet_transfer_credits_coin_name);
            titleText = findViewById(R.id.nfc_finish_title);
            descriptionText = findViewById(R.id.nfc_finish_description);
            summaryText = findViewById(R.id.nfc_finish_summary);
            currencyText = findViewById(R.id.d2_wallet_currency);

            double amounts = Double.valueOf(chargeResponse.counts.value) / Math.pow(10, chargeResponse.counts.exp);
            // The amount is formatted with the store QR code's coin name, while the label, colours
            // and title below follow the coinName extra instead.
            creditsText.setText(WalletUtils.formatUsdtAmount(qrCode.coin_name, credits));

            // Any coinName other than "X Point" (case-insensitive) is labelled USDT, including a
            // missing one.
            coinNameText.setText("X Point".equalsIgnoreCase(coinName) ? getString(R.string.xcoin_name) : "USDT");
            if ("X Point".equalsIgnoreCase(coinName)) {
                creditsText.setTextColor(getColor(R.color.v2_green));
                coinNameText.setTextColor(getColor(R.color.v2_green));
            }
            String titleString = getString(R.string.page_middle_message_d2_wallet_transferring_r2_points_success);
            // For X Point, the success title is reused with its USDT text replaced by the X Point
            // coin name.
            titleText.setText("X Point".equalsIgnoreCase(coinName) ? titleString.replace("USDT", getString(R.string.xcoin_name)) : titleString);

            // Pads the store count to four digits. For example, store_counts 7 with r2d2_store
            // "Main" shows "0007 Main"; counts longer than four digits are not cut.
            String store = String.format("%04d", qrCode.store_counts);
            store = store + " " + qrCode.r2d2_store;
            descriptionText.setText(store);
            // The charge timestamp is treated as seconds. The cast binds before the
            // multiplication, so the milliseconds are computed in long arithmetic; for example, 5
            // becomes 5000.
            long time = (long) chargeResponse.timestamp * 1000;
            String summary = WalletUtils.formatDateTime(time);
            summaryText.setText(summary);
            ImageView imageView = findViewById(R.id.image1);
            if ("X Point".equalsIgnoreCase(coinName)) {
                imageView.setImageResource(R.drawable.xcoin_transaction_success);
            } else {
                imageView.setImageResource(R.drawable.successful_check);
            }

            // Hides the fiat line when the QR code's coin is X Point. Its text is still set below
            // but is not shown.
            if ("X Point".equalsIgnoreCase(qrCode.coin_name)) {
                currencyText.setVisibility(View.GONE);
            }


            // In fake mode, the fiat equivalent is always a formatted zero followed by the saved
            // currency.
            if (SharedPrefManager.getInstance().loadIsFakeMode()) {
                String text = "(" + WalletUtils.formatAmountForCurrency("", 0.0) + " " + SharedPrefManager.getInstance().getCurrency() + ")";
                currencyText.setText(text);
            } else {
                String melreZaInfoJson = SharedPrefManager.getInstance().getMelreZaInfo();
                HDWalletInfo hdWalletInfo = new Gson().fromJson(melreZaInfoJson, HDWalletInfo.class);

                // Otherwise the equivalent is the USDT exchange rate times credits; for example,
                // rate 30 and credits 2.5 give 75. Without stored wallet info, the view keeps its
                // layout text.
                if (hdWalletInfo != null) {
                    String text = "(" + WalletUtils.formatAmountForCurrency("", hdWalletInfo.getExchangeRate("USDT") * credits) + " "
                            + SharedPrefManager.getInstance().getCurrency() + ")";
                    currencyText.setText(text);
                }
            }
        } else {
            // With no intent, the layout is shown unfilled so that the listeners below still find
            // their views.
            setContentView(R.layout.d2_wallet_activity_finish);
        }

        // Reached only after a layout has been set; the early returns above skip this wiring.
        exitButton = findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);

        ImageView backImage = findViewById(R.id.back);
        backImage.setOnClickListener(this);
    }

    /**
     * On Destroy
     * Override - onDestroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.logDebug(TAG, "onDestroy()");

    }

    /**
     * On Pause
     * Override - onPause
     */
    @Override
    protected void onPause() {
        super.onPause();
        AppLogger.logDebug(TAG, "onPause()");
    }

    /**
     * On Resume
     * Override - onresume
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.logDebug(TAG, "onResume()");

    }

    /**
     * On start
     * Override - onStart
     */
    @Override
    protected void onStart() {
        super.onStart();
        AppLogger.logDebug(TAG, "onStart()");

    }

    /**
     * On Stop
     * Override - onStop
     */
    @Override
    protected void onStop() {
        super.onStop();
        AppLogger.logDebug(TAG, "onStop()");
    }


}

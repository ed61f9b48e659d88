package bramevio.trueme.ui.toolbox.d2box;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import util.AppLogger;
import app.util.BackgroundExecutor;
import app.util.WalletUtils;

import bramevio.trueme.cloud.ruby.model.d2.r2d2.D2CommodityQRCode;
import bramevio.trueme.model.AccountQrCodeManager;
import bramevio.trueme.ui.widget.BasePinCodeActivity;

import com.fiziico.r2.R;
import com.google.gson.Gson;

/**
 * Shows the QR code of a commodity that the server created for the premium box, with the
 * commodity's name, for another user to scan. PremiumFragment passes the code as JSON.
 */
public class D2BoxCreateQRCodeActivity extends BasePinCodeActivity implements View.OnClickListener {

    private static final String TAG = AppLogger.getTagPrefix() + "D2BoxCreateQRCodeActivity";

    private ImageView qrCodeImage;

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back || view.getId() == R.id.cancel_button) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // The code is meant to be shown to another device, as on the RR2 QR code screen.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_rr2_qrcode);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.bottom_share_button).setVisibility(View.GONE);
        qrCodeImage = (ImageView) findViewById(R.id.upload_qr_code_image);
        qrCodeImage.setVisibility(View.GONE);

        String commodityName = getIntent().getStringExtra("D2BoxCreateQRCodeActivity.Commodity.Name");
        if (!TextUtils.isEmpty(commodityName)) {
            ((TextView) findViewById(R.id.d2_wallet_store_payment_spot)).setText(commodityName);
        }
        final D2CommodityQRCode qrCode = new Gson().fromJson(
                getIntent().getStringExtra("D2BoxCreateQRCodeActivity.Store"), D2CommodityQRCode.class);
        if (qrCode == null) {
            showMessageById(R.string.button_generate_qrcode_api_error_msg_title, true);
            return;
        }
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap qrBmp = AccountQrCodeManager.getInstance().getD2CommodityQrCode(qrCode);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showQrBitmap(qrBmp);
                    }
                });
            }
        });
    }

    private void showQrBitmap(Bitmap qrBmp) {
        if (qrBmp == null) {
            showMessageById(R.string.button_generate_qrcode_api_error_msg_title, true);
            return;
        }
        // Shown at no less than 1/1.8 of the screen width, without smoothing, as the other QR screens do.
        int size = WalletUtils.dpToPx(125.f, getApplicationContext());
        if (WalletUtils.getScreenWidthPx() / size > 1.8) {
            size = (int) (WalletUtils.getScreenWidthPx() / 1.8);
        }
        qrCodeImage.setImageBitmap(Bitmap.createScaledBitmap(qrBmp, size, size, false));
        qrCodeImage.setVisibility(View.VISIBLE);
    }
}

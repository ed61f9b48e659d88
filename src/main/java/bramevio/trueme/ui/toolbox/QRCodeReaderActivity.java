package bramevio.trueme.ui.toolbox;

import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;

import bramevio.trueme.ui.widget.BasePinCodeActivity;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zbar.ZBarView;

import com.fiziico.r2.R;

import app.util.DebugLog;

/**
 * Returns the first decoded QR text to the caller as "QR_code_value" with RESULT_OK, then closes.
 */
public class QRCodeReaderActivity extends BasePinCodeActivity implements QRCodeView.Delegate {
    private static final String logTag = DebugLog.getTagPrefix() + "QRCodeReaderActivity";

    private QRCodeView qrCodeView;

    @Override
    public void onCameraAmbientBrightnessChanged(final boolean b) {
    }

    @Override
    public void onScanQRCodeSuccess(final String result) {
        vibrateDevice();

        final Intent intent = new Intent();
        intent.putExtra("QR_code_value", result);
        setResult(RESULT_OK, intent);
        // Finishing on the first success means later detections are never delivered.
        finish();
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        // A camera failure is only logged. The screen stays open with no result set, so the caller
        // gets RESULT_CANCELED if the user leaves.
        DebugLog.logError(logTag, "open Camera fail");
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        DebugLog.logDebug(logTag, "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qr_code_reader);
        qrCodeView = (ZBarView) findViewById(R.id.zbarview);

        qrCodeView.setDelegate(this);
    }

    @Override
    protected void onDestroy() {
        qrCodeView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        DebugLog.logDebug(logTag, "onStart()");
        super.onStart();

        qrCodeView.startCamera();
        qrCodeView.showScanRect();
        qrCodeView.startSpot();
    }

    @Override
    protected void onStop() {
        qrCodeView.stopSpot();
        qrCodeView.stopCamera();

        qrCodeView.hiddenScanRect();

        super.onStop();
    }

    @Override
    protected void onKeyReady2(final Boolean keyReady) {

    }

    private void vibrateDevice() {
        final Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // A 200 ms pulse confirms that the scan succeeded.
        vibrator.vibrate(200);
    }
}

/*
 * Displays a commodity's QR code and lets the user save it as an image file. onCreate parses the
 * QR data from a JSON intent extra and starts an AsyncTask that builds the bitmap off the main
 * thread, then binds the views. The task scales its result to the screen and reveals it along with
 * the share button. Share saves the unscaled bitmap on a background executor, first requesting
 * storage permissions if they are missing and offering an app-settings dialog on denial.
 * qrCodeInfo is shared by onCreate, setupViews and the task, and the task clears it once its
 * result is shown.
 */
package bramevio.trueme.ui.rr2;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import app.files.FileManager;
import util.AppLogger;
import app.util.BackgroundExecutor;
import app.util.FabricEvents;
import app.util.WalletUtils;

import bramevio.trueme.cloud.ruby.model.rr2.SubscribeRR2Qrcode;
import bramevio.trueme.model.AccountQrCodeManager;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import java.util.List;

import app.keyserver.PermissionHelper;
import constants.PermissionConstants;

public class RR2CreateQRCodeActivity extends BasePinCodeActivity implements View.OnClickListener, MessageDialogFragment.DialogListener {

    private static final String logTag = AppLogger.getTagPrefix() + "RR2CreateQRCodeActivity";

    /**
     * Parsed from the intent in onCreate and read by setupViews and the generation task; the task
     * sets it to null once the code has been shown or has failed.
     */
    private SubscribeRR2Qrcode qrCodeInfo;
    /**
     * Unscaled bitmap from the generator, assigned only when generation succeeds; the saved file
     * uses this, not the scaled display copy.
     */
    private Bitmap qrBitmap;
    private View actionBarView;
    private ImageView qrCodeImage;
    private Button shareButton;

    private int requestCode = 1001;
    private int pendingCount = 0;
    private long lastUpdateTime = 0;
    private String commodityName = "";

    /**
     * Copies commodityName into a final local so the worker uses the value at click time, and
     * writes qrBitmap with that name for both name arguments. It then returns to the UI thread for
     * the toast, whose text depends on whether the default save location is in use.
     */
    private void exportQrCodeFile() {
        AppLogger.logDebug(logTag, "exportQrcodeFile()");
        final String name = commodityName;
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                FileManager.getInstance();
                FileManager.saveQrcode(RR2CreateQRCodeActivity.this, qrBitmap, name, name);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (WalletUtils.isDefaultSaveLocation()) {
                            showMessage(getString(R.string.toast_save_qrcode_success), false);
                        } else {
                            showMessage(getString(R.string.toast_save_qrcode_success_download), false);
                        }
                    }
                });
            }
        });
    }

    /**
     * Called after the task is started, but the task's onPostExecute is posted to the main thread
     * and cannot run until onCreate returns, so qrCodeImage and shareButton are assigned before
     * the task uses them.
     */
    private void setupViews() {
        findViewById(R.id.back).setOnClickListener(this);

        actionBarView = findViewById(R.id.actionbar_d2_commodity);
        if (actionBarView != null) {
            AppCompatImageView backButton = (AppCompatImageView) actionBarView.findViewById(R.id.back);
        }

        // qrCodeInfo is still non-null here after a successful parse, because the task clears it
        // only in onPostExecute.
        if (qrCodeInfo != null && !TextUtils.isEmpty(commodityName)) {
            ((TextView) findViewById(R.id.d2_wallet_store_payment_spot)).setText(commodityName);
        }

        qrCodeImage = (ImageView) findViewById(R.id.upload_qr_code_image);
        // Kept hidden until a bitmap arrives, so no empty image slot shows.
        qrCodeImage.setVisibility(View.GONE);

        shareButton = ((Button) findViewById(R.id.bottom_share_button));
        shareButton.setOnClickListener(this);
    }

    /**
     * Builds the storage-denial dialog through argument keys read by MessageDialogFragment; its
     * tag perm_deny_dialog is what onClickConfirmButton matches to open the app settings. It
     * returns null when context is null.
     */
    private MessageDialogFragment createPermDenyDialog(Context context) {
        AppLogger.logDebug(logTag, "getPermDenyDialogFragment()");

        if (context != null) {
            MessageDialogFragment dialogFragment = new MessageDialogFragment();
            dialogFragment.setListener(this);

            Bundle args = new Bundle();
            args.putString("dialog_tag", "perm_deny_dialog");
            args.putBoolean("support_description", true);
            args.putBoolean("support_cancel_button", true);
            args.putString("title_text", context.getString(R.string.grant_dangerous_permissions));
            args.putString("description_text", context.getString(R.string.grant_dangerous_permissions_storage));
            args.putString("confirm_button_text", context.getString(R.string.button_settings));
            args.putString("cancel_button_text", context.getString(R.string.cancel));

            dialogFragment.setArguments(args);
            return dialogFragment;

        } else {
            AppLogger.logError(logTag, "context should not be");
        }

        return null;
    }

    private void onStoragePermissionGranted(List<String> permissionsList) {
        exportQrCodeFile();
    }

    private void onStoragePermissionDenied(List<String> permissionsList) {
        // The application context is used only to resolve the dialog's strings.
        MessageDialogFragment fragment = createPermDenyDialog(getApplicationContext());
        showDialog(fragment);
    }

    private void showMelreZaStoreQRCode() {
        AppLogger.logDebug(logTag, "showMelreZaStoreQRCode()");
        FabricEvents.displayQrCodeEvent();
        // Raw AsyncTask: execute passes a Void[], so the cast in doInBackground holds. Generation
        // runs on a worker thread and display runs on the main thread.
        new AsyncTask() {
            @Override
            protected void onPostExecute(Object result) {
                showQrBitmap((Bitmap) result);
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return generateQrBitmap((Void[]) params);
            }

            protected Bitmap generateQrBitmap(Void... voids) {
                // A null result here leads showQrBitmap into its error branch.
                if (qrCodeInfo == null) {
                    AppLogger.logError(logTag, "createEnglishQRCodeWithLogo: uploadQRCode is null");
                    return null;
                }
                AccountQrCodeManager accountQrCodeManager = AccountQrCodeManager.getInstance();
                return accountQrCodeManager.getRR2FanQrCode(qrCodeInfo);
            }

            protected void showQrBitmap(Bitmap qrBmp) {
                if (qrBmp != null) {
                    ApplicationContextHelper.getInstance().getContext();
                    // Starts from 125dp in pixels. For example, at density 3 that is 375px; on a
                    // 1080px-wide screen the ratio exceeds 1.8, so the size becomes 1080 / 1.8 =
                    // 600px, while on a 600px screen the ratio is 1.6 and the size stays 375px.
                    int nSize = WalletUtils.dpToPx(125.f, getApplicationContext());
                    // Show the code at no less than 1/1.8 of the screen width
                    if (WalletUtils.getScreenWidthPx()/nSize > 1.8) {
                        nSize = (int)(WalletUtils.getScreenWidthPx() / 1.8);
                    }
                    // Square scaling with filtering off copies pixels without blending, keeping
                    // module edges hard.
                    Bitmap resizeBmp = Bitmap.createScaledBitmap(qrBmp, nSize, nSize, false);
                    qrCodeImage.setImageBitmap(resizeBmp);
                    qrCodeImage.setVisibility(View.VISIBLE);
                    qrBitmap = qrBmp;
                    try {
                        shareButton.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        AppLogger.logError(logTag, "showCreditQRCode is null = " + e);
                        qrCodeInfo = null;
                    }
                } else {
                    // On a failed generation both the image and the share button are hidden and an
                    // error message is shown.
                    qrCodeImage.setVisibility(View.GONE);
                    shareButton.setVisibility(View.GONE);
                    showMessageById(R.string.button_generate_qrcode_api_error_msg_title, true);
                }
                // Cleared on both branches, so the parsed data feeds a single generation.
                qrCodeInfo = null;
            }
        }.execute(new Void[0]);
    }

    /**
     * Cancelling or dismissing any dialog closes the whole screen, whatever its tag.
     */
    @Override
    public void onCancelButton(String dialogTag) {
        AppLogger.logDebug(logTag, "onCancelButton()");
        hideDialog();
        finish();
    }

    @Override
    public void onCancelDialog(String dialogTag) {
        AppLogger.logDebug(logTag, "onCancelDialog()");
        hideDialog();
        finish();
    }

    @Override
    public void onClick(View view) {
        // Back and cancel_button share one path that simply closes the screen.
        switch (view.getId()) {
            case R.id.back:
            case R.id.cancel_button:
                AppLogger.logDebug(logTag, "onClick(): back button");
                finish();
                break;

            case R.id.bottom_share_button:
                // With storage access already held it saves at once; otherwise it requests read
                // and write storage at runtime and continues in the granted or denied callback.
                if (PermissionHelper.hasPermissions(this, PermissionConstants.STORAGE)) {
                    exportQrCodeFile();
                } else {
                    PermissionHelper.with(this).runtime()
                            .permission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .onGranted(this::onStoragePermissionGranted)
                            .onDenied(this::onStoragePermissionDenied)
                            .start();
                }
                break;

            default:
        }
    }

    @Override
    public void onClickConfirmButton(String dialogTag) {
        // Delegates with null message text so all tag handling lives in the two-argument overload.
        onClickConfirmButton(dialogTag, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(logTag, "onCreate()");
        super.onCreate(savedInstanceState);
        // Clearing FLAG_SECURE lets this window's content, including the QR code, appear in
        // screenshots and on non-secure displays.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_rr2_qrcode);
        setSnackbarContainer(this.findViewById(R.id.base_container));

        Intent data = getIntent();
        if (data != null) {
            String qrCodeData = data.getStringExtra("RR2CreateQRCodeActivity.RR2.Qrcode");
            commodityName = data.getStringExtra("RR2CreateQRCodeActivity.Commodity.Name");
            // Gson returns null for a null string, so a missing extra leaves qrCodeInfo null and
            // skips generation; generation also needs a non-empty qrcode field.
            qrCodeInfo = new Gson().fromJson(qrCodeData, SubscribeRR2Qrcode.class);
            if (qrCodeInfo != null && !TextUtils.isEmpty(qrCodeInfo.qrcode)) {
                showMelreZaStoreQRCode();
            }
        }
        // Runs on every launch, including when no code was parsed; the image then simply stays
        // hidden.
        setupViews();
    }

    @Override
    public void onDestroy() {
        AppLogger.logDebug(logTag, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onResume() {
        AppLogger.logDebug(logTag, "onResume()");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppLogger.logDebug(logTag, "onStart()");
        // Registered in onStart and removed in onStop, so the switchboard holds this activity only
        // while it is started.
        SwitchboardManager.getInstance(this).registerOnSwitchboardListener(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        AppLogger.logDebug(logTag, "onStop()");
        SwitchboardManager.getInstance(this).unregisterOnSwitchboardListener(this);
        super.onStop();
    }

    @Override
    public void onClickConfirmButton(String dialogTag, String messageText) {
        AppLogger.logDebugFormat(logTag, "onClickConfirmButton(): tag = %s", dialogTag);

        // perm_deny_dialog leads to the app details screen where storage can be granted,
        // create_qr_code_fail_dialog closes the screen, and any other tag goes to the base class
        // handler.
        switch (dialogTag) {
            case "perm_deny_dialog":
                    hideDialog();
                    startInstalledAppDetailsActivity();
                break;

            case "create_qr_code_fail_dialog":
                    hideDialog();
                    finish();
                break;

            default:
                super.onClickConfirmButton(dialogTag, messageText);
        }
    }
}

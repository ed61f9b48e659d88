/*
 * Displays a QR code that lets another user receive premium tickets, and can save that code to
 * storage. onCreate parses an R2BoxContent and a TransferPremiumTicketQrcodeReceivePayload from
 * JSON extras. It finishes early if either is missing or the content lacks type or sub_type;
 * otherwise it sets the credit title and starts showMelreZaStoreQRCode. That method builds the
 * bitmap off the main thread, adds a logo and shows it. Saving runs through exportQrCodeFile
 * behind a storage permission request, and a denial shows a dialog leading to app settings. The
 * activity is its own dialog listener: it routes confirm presses by dialog tag, and any dialog
 * cancel closes the screen.
 */
package bramevio.trueme.ui.toolbox.d2box;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.files.FileManager;
import util.AppLogger;
import app.util.BackgroundExecutor;
import app.util.FabricEvents;
import app.util.WalletUtils;

import bramevio.trueme.cloud.ruby.model.R2BoxContent;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketQrcodeReceivePayload;
import bramevio.trueme.model.AccountQrCodeManager;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import app.keyserver.PermissionHelper;
import constants.PermissionConstants;

import java.util.List;

/**
 * Shows a QR code for transferring premium tickets.
 */
public class PremiumShareQRCodeActivity extends BasePinCodeActivity
        implements
        View.OnClickListener,
        MessageDialogFragment.DialogListener {
    private static final String LOG_TAG =
            AppLogger.getTagPrefix() + PremiumShareQRCodeActivity.class.getSimpleName();

    /**
     * Latch for the confirm button: the first click clears it, and later clicks are ignored until
     * a confirm on the confirm_fail_dialog sets it back.
     */
    private boolean confirmEnabled = true;

    private int requestCode = 1001;
    private int stateFlag = 0;
    private long oldExpiry = 0;

    private Button cancelButton;
    private Button confirmButton;
    private String qrCodeName = "";
    private ImageView qrImageView;
    /**
     * Holds the logo-decorated, unscaled bitmap. It stays null until generation succeeds, and it
     * is what exportQrCodeFile saves.
     */
    private Bitmap qrBitmap;

    private TextView createdQrCreditTitleView;
    private TextView descriptionView;
    /**
     * Parsed in onCreate; the QR task's display step reads tag_x3 from it, which is reached only
     * after the null checks in onCreate pass.
     */
    private R2BoxContent r2BoxContent;
    private TransferPremiumTicketQrcodeReceivePayload transferPayload;
    private TextView redeemCountsView;


    @Override protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(LOG_TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        // allow screenshots
        Window window = getWindow();
        // Runs after super.onCreate, so a secure flag set during it, if any, is cleared as well.
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_premium_share_qrcode);

        setSnackbarContainer(findViewById(R.id.base_container));

        Intent intent = getIntent();
        if (intent != null) {
            String r2BoxContentData = intent.getStringExtra("PremiumShareQRCodeActivity.R2BoxContent");
            Gson gson = new Gson();
            // Gson returns null for a missing extra, which the checks below treat as invalid
            // input.
            r2BoxContent = gson.fromJson(r2BoxContentData, R2BoxContent.class);

            String premiumTransferQrcodeData = intent.getStringExtra("PremiumShareQRCodeActivity.QRcode.Signature.Transfer");
            transferPayload = gson.fromJson(premiumTransferQrcodeData, TransferPremiumTicketQrcodeReceivePayload.class);
            // get payload error
            if (null == r2BoxContent) {
                AppLogger.logDebug(LOG_TAG, "mR2BoxContent is null");
                // Each early finish returns before bindViews, so the buttons and image view are
                // never wired for invalid input.
                finishIfAlive();
                return;
            }
            // safety check
            if (TextUtils.isEmpty(r2BoxContent.type)
                    || TextUtils.isEmpty(r2BoxContent.sub_type)) {
                AppLogger.logDebug(LOG_TAG, "type or sub_type is null");
                finishIfAlive();
                return;
            }

            if (null == transferPayload) {
                AppLogger.logDebug(LOG_TAG, "mPremiumShareQrcode is null");
                finishIfAlive();
                return;
            }

            /*
             * sub_type=month: credit shown in months
             * otherwise: credit shown in vouchers
             */
            createdQrCreditTitleView = findViewById(R.id.createdQRCreditTitle);
            redeemCountsView = findViewById(R.id.redeem_counts);
            descriptionView = findViewById(R.id.finish_description);
            // e.g. a sub_type of MONTH with counts 3 formats the month-unit string with 3; any
            // other sub_type uses the voucher-unit string.
            if (r2BoxContent.sub_type.equalsIgnoreCase("month")) {
                String title = getString(R.string.list_item_text_d2_box_r2_premium_month_unit,
                        r2BoxContent.counts);
                createdQrCreditTitleView.setText(title);
            } else {
                String title = getString(R.string.list_item_text_d2_box_r2_premium_voucher_unit,
                        r2BoxContent.counts);
                createdQrCreditTitleView.setText(title);
            }

            int counts = r2BoxContent.counts;
            intent.getIntExtra("PremiumShareQRCodeActivity.Old.Expiry", 0);

            // show QR code
            showMelreZaStoreQRCode();
        }

        // The QR task starts before bindViews, but its result is delivered on the main thread only
        // after onCreate returns, so qrImageView is assigned by then. Without an intent, only the
        // views are bound and no QR is generated.
        bindViews();
    }

    @Override public void onResume() {
        AppLogger.logDebug(LOG_TAG, "onResume()");
        super.onResume();
    }

    @Override public void onDestroy() {
        AppLogger.logDebug(LOG_TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override protected void onStart() {
        AppLogger.logDebug(LOG_TAG, "onStart()");
        // Registration here is paired with unregistration in onStop, so the switchboard listener
        // is active only between start and stop.
        SwitchboardManager.getInstance(this).registerOnSwitchboardListener(this);
        super.onStart();
    }

    @Override protected void onStop() {
        AppLogger.logDebug(LOG_TAG, "onStop()");
        SwitchboardManager.getInstance(this).unregisterOnSwitchboardListener(this);
        super.onStop();
    }

    private void bindViews() {
        findViewById(R.id.back).setOnClickListener(this);
        qrImageView = findViewById(R.id.upload_qr_code_image);
        // The image stays hidden until displayQrCode has a bitmap to show.
        qrImageView.setVisibility(View.GONE);
        confirmButton = findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
            case R.id.cancel_button:
                AppLogger.logDebug(LOG_TAG, "onClick(): back button");

                // Back and cancel both leave without confirming.
                setConfirmPending(false);
                finish();
                break;
            case R.id.bottom_share_button:
                // If storage permission is already held, the file is saved at once. Otherwise read
                // and write storage are requested: a grant saves the file and a denial shows the
                // settings dialog.
                if (PermissionHelper.hasPermissions(this, PermissionConstants.STORAGE)) {
                    exportQrCodeFile();
                } else {
                    PermissionHelper.with(this)
                            .request().permission("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
                            .onGranted(permissions -> onStoragePermissionGranted(permissions))
                            .onDenied(permissions -> onStoragePermissionDenied(permissions))
                            .start();
                }
                break;
            case R.id.confirm_button:
                if (!confirmEnabled) {
                    return;
                }
                // Cleared before the call, so a second tap lands on the early return above.
                confirmEnabled = false;

                setConfirmPending(true);
                break;
            default:
                break;
        }
    }

    private void exportQrCodeFile() {
        AppLogger.logDebug(LOG_TAG, "exportQrcodeFile()");

        // The name is copied to a final local for the background Runnable, while qrBitmap is read
        // from the field when the task runs.
        final String tmpQrCodeName = qrCodeName;
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                FileManager.getInstance();
                // Runs on the BackgroundExecutor thread, so the file write stays off the UI
                // thread; the success message is then posted back with runOnUiThread.
                FileManager.saveQrcode(PremiumShareQRCodeActivity.this, qrBitmap, tmpQrCodeName, tmpQrCodeName);

                // main thread: UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String message = "";
                        // Android Q and later get one success message, and earlier versions get
                        // the download variant.
                        if (WalletUtils.isAndroidQOrLater()) {
                            message = getString(R.string.toast_save_qrcode_success);
                        } else {
                            message = getString(R.string.toast_save_qrcode_success_download);
                        }

                        showMessage(message, false);
                    }
                });
            }
        });
    }

    /**
     * Builds the permission-denied dialog with tag perm_deny_dialog. onClickConfirmButton routes
     * its confirm button, labelled from button_settings, to startInstalledAppDetailsActivity.
     * Returns null only for a null context.
     */
    private MessageDialogFragment getPermDenyDialogFragment(Context context) {
        AppLogger.logDebug(LOG_TAG, "getPermDenyDialogFragment()");

        // safety check
        if (context == null) {
            AppLogger.logError(LOG_TAG, "context should not be");
            return null;
        }
        // build dialog fragment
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
    }

    private void onStoragePermissionGranted(List<String> granted) {
        exportQrCodeFile();
    }

    private void onStoragePermissionDenied(List<String> denied) {
        // The application context is used to resolve the dialog strings.
        MessageDialogFragment dialogFragment = getPermDenyDialogFragment(getApplicationContext());
        showDialog(dialogFragment);
    }

    private void showMelreZaStoreQRCode() {
        AppLogger.logDebug(LOG_TAG, "showMelreZaStoreQRCode()");
        // The display event is logged before generation, so it fires even when no QR can be built.
        FabricEvents.displayQrCodeEvent();
        new AsyncTask() {
            @Override
            protected Bitmap doInBackground(Object[] params) {
                // On null the task returns no bitmap, and the post-execute step takes the error
                // path.
                if (null == transferPayload) {
                    AppLogger.logError(LOG_TAG, "createEnglishQRCodeWithLogo: mTransactionId is null");
                    return null;
                }

                AccountQrCodeManager accountQrCodeManager = AccountQrCodeManager.getInstance();
                return accountQrCodeManager.getPremiumShareQRCode(transferPayload);
            }

            @Override
            protected void onPostExecute(Object result) {
                // onPostExecute runs on the main thread, so views can be touched here.
                Bitmap qrCodeBitmap = (Bitmap) result;
                displayQrCode(qrCodeBitmap);
            }

            // add logo and show the QR code
            protected void displayQrCode(Bitmap qrCodeBitmap) {
                if (null != qrCodeBitmap) {
                    Context context = ApplicationContextHelper.getInstance().getContext();
                    int qrWidth = WalletUtils.dpToPx(125, getApplicationContext());
                    WalletUtils.getScreenWidthPx();

                    AppLogger.logDebugIfEnabled(LOG_TAG, "showMelreZaStoreQRCode: " + new Gson().toJson(r2BoxContent));
                    // tag_x3 picks the logo: addLogoX3 for flagged content, otherwise addR2Logo
                    // sized to the display width.
                    if (r2BoxContent.tag_x3) {
                        qrCodeBitmap = AccountQrCodeManager.getInstance().addLogoX3(qrCodeBitmap, context);
                    } else {
                        qrCodeBitmap = AccountQrCodeManager.getInstance().addR2Logo(qrWidth, qrCodeBitmap, context);
                    }

                    // The shown copy is scaled to a qrWidth square without filtering, which keeps
                    // module edges hard; the unscaled decorated bitmap is kept for saving.
                    qrImageView.setImageBitmap(Bitmap.createScaledBitmap(qrCodeBitmap, qrWidth, qrWidth, false));
                    qrImageView.setVisibility(View.VISIBLE);
                    qrBitmap = qrCodeBitmap;
                } else {
                    // On failure the image stays hidden and an error message is shown instead.
                    qrImageView.setVisibility(View.GONE);
                    showMessageRes(R.string.button_generate_qrcode_api_error_msg_title, true);
                }
            }
        }.execute();
    }

    @Override public void onClickConfirmButton(String dialogTag) {
        // Delegates with a null input, so both confirm variants share one routing switch.
        onClickConfirmButton(dialogTag, null);
    }

    @Override public void onClickConfirmButton(String dialogTag, String inputValue) {
        AppLogger.logDebugFormat(LOG_TAG, "onClickConfirmButton(): tag = %s", dialogTag);

        // dialogTag must be non-null, because a switch on a null String throws
        // NullPointerException.
        switch (dialogTag) {
            case "perm_deny_dialog":
                hideDialog();
                startInstalledAppDetailsActivity();
                break;
            case "confirm_fail_dialog":
                // reset click state
                confirmEnabled = true;
                hideDialog();
                break;
            case "create_qr_code_fail_dialog":
                // dismiss dialog and back to previous window
                hideDialog();
                finish();
                break;
            default:
                // Tags not handled here fall through to the base class.
                super.onClickConfirmButton(dialogTag, inputValue);
                break;
        }
    }

    @Override public void onCancelDialog(String dialogTag) {
        AppLogger.logDebug(LOG_TAG, "onCancelDialog()");
        // Any dialog dismissal closes the activity as well, including the permission dialog.
        hideDialog();
        finish();
    }

    @Override public void onCancelButton(String dialogTag) {
        AppLogger.logDebug(LOG_TAG, "onCancelButton()");
        // Like a dismissal, the cancel button closes both the dialog and the activity, so
        // declining to open settings also leaves this screen.
        hideDialog();
        finish();
    }

    private void setConfirmPending(boolean pending) {

    }
}

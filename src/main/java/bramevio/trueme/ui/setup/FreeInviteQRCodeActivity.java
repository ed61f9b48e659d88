/*
 * Shows a promotional invite QR code passed in as JSON and lets the user save it to device
 * storage. onCreate parses the PromoteQRCode extra and starts an AsyncTask that builds the bitmap
 * off the main thread. onPostExecute scales the bitmap for display, keeps the unscaled bitmap in
 * qrCodeBitmap and reveals the share button. The share button checks storage permission and either
 * exports at once or requests READ/WRITE external storage at runtime; a denial leads to a dialog
 * that offers a settings action. exportQrcodeFile writes the file on BackgroundExecutor and
 * reports back on the UI thread.
 */
package bramevio.trueme.ui.setup;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import bramevio.trueme.cloud.ruby.model.PromoteQRCode;
import bramevio.trueme.model.AccountQrCodeManager;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.ui.main.MainActivity;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.GenericDialogFragment;

import app.files.FileManager;
import util.AppLogger;
import app.util.BackgroundExecutor;
import app.util.WalletUtils;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import java.util.List;

import app.keyserver.PermissionHelper;
import constants.PermissionConstants;

/**
 * Acts as the listener of its own dialogs: createPermDenyDialog registers this activity, and the
 * confirm and cancel callbacks below switch on the dialog tag.
 */
public class FreeInviteQRCodeActivity extends BasePinCodeActivity
        implements View.OnClickListener, GenericDialogFragment.DialogListener {
    private static final String TAG = AppLogger.getTagPrefix() + "FreeInviteQRCodeActivity";

    private View actionBarView;
    private ImageView qrCodeImage;
    private Button shareButton;

    /**
     * Set once in onCreate from the intent JSON. It is null when the extra is missing or empty,
     * and then no QR code is built.
     */
    private PromoteQRCode promoteQRCode;
    /**
     * Full-size bitmap from AccountQrCodeManager, kept unscaled so the exported file doesn't take
     * the on-screen size. It stays null until generation succeeds.
     */
    private Bitmap qrCodeBitmap;

    private int permissionRequestCode = 1001;
    private int pendingAction = 0;

    private long lastClickTime = 0L;
    /**
     * Reads uuid and expiry on the UI thread before handing off, so the worker uses the values
     * from the time of the click; promoteQRCode must already be set. The signed-up contact
     * supplies the email passed to the save call; without that contact nothing is written and only
     * an error is logged.
     */
    private void exportQrcodeFile() {
        AppLogger.logDebug(TAG, "exportQrcodeFile()");
        final String uuid = promoteQRCode.uuid;
        final int expiry = promoteQRCode.expiry;
        final ContactShortcut selfContact = SharedPrefManager.getInstance(this).loadSignUpContact();
        if (selfContact == null) {
            AppLogger.logError(TAG, "exportQrcodeFile: selfContact is null");
            return;
        }
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                FileManager.getInstance();
                // Runs on the executor thread. qrCodeBitmap is read here, when the task runs, not
                // when the button was tapped.
                FileManager.saveMarketQrcode(FreeInviteQRCodeActivity.this, qrCodeBitmap, uuid, selfContact.getEmail(), expiry);
                // Toasts are shown from the main thread, hence the hop back after the save call
                // returns.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The success text depends on the OS level: the photo-album message on
                        // Android Q and later, the download message before that.
                        if (WalletUtils.isAndroidQOrLater()) {
                            showMessage(getString(R.string.toast_save_marketing_qr_code_in_photo_album_success), false);
                        } else {
                            showMessage(getString(R.string.toast_save_marketing_qr_code_in_download_success), false);
                        }
                    }
                });
            }
        });
    }

    private void initViews() {
        View backButton = findViewById(R.id.back);
        backButton.setOnClickListener(this);

        actionBarView = findViewById(R.id.actionbar_invite_qrcode);

        qrCodeImage = (ImageView) findViewById(R.id.upload_qr_code_image);
        // It becomes visible only when a non-null bitmap arrives in showQrCodeBitmap.
        qrCodeImage.setVisibility(View.GONE); // 預設 visibility 為隱藏

        shareButton = (Button) findViewById(R.id.bottom_share_button);
        shareButton.setOnClickListener(this);
        shareButton.setBackground(getResources().getDrawable(R.drawable.button_casper_light_blue));
    }

    /**
     * Builds the prompt shown after a storage permission denial. The Bundle keys are read by
     * GenericDialogFragment, and dialog_tag perm_deny_dialog is the value that
     * onClickConfirmButton switches on. Returns null for a null context.
     */
    private GenericDialogFragment createPermDenyDialog(Context context) {
        AppLogger.logDebug(TAG, "getPermDenyDialogFragment()");

        if (context == null) {
            AppLogger.logError(TAG, "context should not be");
            return null;
        }

        GenericDialogFragment dialogFragment = new GenericDialogFragment();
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

    private void onPermissionGranted(List<String> permissions) {
        exportQrcodeFile();
    }

    /**
     * The application context is used only to look up the dialog's strings.
     */
    private void onPermissionDenied(List<String> permissions) {
        showDialog(createPermDenyDialog(getApplicationContext()));
    }

    /**
     * Generates the bitmap in doInBackground and updates views in onPostExecute, which runs on the
     * main thread. onCreate calls this before initViews, but onPostExecute can't run until
     * onCreate has returned, so qrCodeImage and shareButton are assigned by then.
     */
    private void showInviteQRCode() {
        AppLogger.logDebug(TAG, "showInviteQRCode()");
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                if (promoteQRCode == null) {
                    AppLogger.logError(TAG, "createEnglishQRCodeWithLogo: uploadQRCode is null");
                    return null;
                }

                // A null result here is treated by onPostExecute as a generation failure.
                return AccountQrCodeManager.getInstance().getPromoteQRCode(promoteQRCode);
            }

            @Override
            protected void onPostExecute(Bitmap qrCodeBitmap) {
                showQrCodeBitmap(qrCodeBitmap);
            }

            private void showQrCodeBitmap(Bitmap qrCodeBitmap) {
                if (qrCodeBitmap != null) {
                    ApplicationContextHelper.getInstance().getContext();
                    // Worked example: if dpToPx gives 250 px (125dp at density 2.0), a 1080 px
                    // wide screen gives 1080 / 250 = 4, above 1.8, so the side becomes (int)(1080
                    // / 1.8) = 600 px. A 400 px screen gives 400 / 250 = 1, so the 250 px minimum
                    // is used.
                    int qrCodeMinSizePixel = WalletUtils.dpToPx(125f, getApplicationContext());
                    int screenWidthPixel = (int) WalletUtils.getScreenWidthPx();
                    int qrCodeSizePixel;
                    Bitmap scaledBitmap;
                    // Both operands are int, so the quotient is truncated before the comparison.
                    // In practice the larger size is chosen once the screen is at least twice the
                    // minimum width.
                    if (screenWidthPixel / qrCodeMinSizePixel > 1.8) {
                        qrCodeSizePixel = (int) (screenWidthPixel / 1.8);
                        scaledBitmap = Bitmap.createScaledBitmap(qrCodeBitmap, qrCodeSizePixel, qrCodeSizePixel, false);
                    } else {
                        qrCodeSizePixel = qrCodeMinSizePixel;
                        scaledBitmap = Bitmap.createScaledBitmap(qrCodeBitmap, qrCodeSizePixel, qrCodeSizePixel, false);
                    }
                    qrCodeImage.setImageBitmap(scaledBitmap);
                    qrCodeImage.setVisibility(View.VISIBLE);

                    // Stores the unscaled bitmap for export; the scaled copy is only for display.
                    FreeInviteQRCodeActivity.this.qrCodeBitmap = qrCodeBitmap;
                    try {
                        shareButton.setVisibility(View.VISIBLE);
                    } catch (Exception exception) {
                        AppLogger.logError(TAG, "showCreditQRCode is null = " + exception);
                    }
                } else {
                    // On failure both views are hidden and an error message is shown, so sharing
                    // can't be started without a bitmap.
                    qrCodeImage.setVisibility(View.GONE);
                    shareButton.setVisibility(View.GONE);
                    showMessageById(R.string.button_generate_qrcode_api_error_msg_title, true);
                }
            }
        }.execute();
    }

    @Override
    public void onBackPressed() {
        AppLogger.logDebug(TAG, "onBackPressed()");
    }

    @Override
    public void onCancelButton(String tag) {
        AppLogger.logDebug(TAG, "onCancelButton()");
        hideDialog();
        finish();
    }

    @Override
    public void onCancelDialog(String tag) {
        AppLogger.logDebug(TAG, "onCancelDialog()");
        hideDialog();
        finish();
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.back:
                AppLogger.logDebug(TAG, "onClick(): back button");
                // Finishes first, then brings MainActivity forward. SINGLE_TOP reuses an instance
                // already at the top of the task instead of stacking a second one.
                finish();

                intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;

            case R.id.bottom_share_button:
                // With storage already granted, the file is written at once. Otherwise the runtime
                // request decides between exporting and showing the settings dialog.
                if (PermissionHelper.hasPermissions(this, PermissionConstants.STORAGE)) {
                    exportQrcodeFile();
                } else {
                    PermissionHelper.with(this)
                            .runtime()
                            .permission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .onGranted(permissions -> {
                                onPermissionGranted(permissions);
                            })
                            .onDenied(permissions -> {
                                onPermissionDenied(permissions);
                            })
                            .start();
                }
                break;

            case R.id.cancel_button:
                // Same exit path as the back view: close, then return to MainActivity.
                AppLogger.logDebug(TAG, "onClick(): back button");
                finish();

                intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    @Override
    public void onClickConfirmButton(String tag) {
        // Delegates with no extra data, because the tag alone selects the action.
        onClickConfirmButton(tag, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // Clearing FLAG_SECURE lets this window, including the QR code, appear in screenshots and
        // recent-apps previews.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_invite_qrcode);

        setSnackbarContainer(findViewById(R.id.base_container));

        Intent intent = getIntent();
        if (intent != null) {
            String qrcodeGsonString = intent.getStringExtra("FreeInviteQRCodeActivity.Qrcode");
            // Gson returns null for a missing or empty extra. That skips generation and leaves the
            // image hidden.
            promoteQRCode = new Gson().fromJson(qrcodeGsonString, PromoteQRCode.class);
            if (promoteQRCode != null) {
                showInviteQRCode();
            }
        }

        initViews();
    }

    @Override
    public void onDestroy() {
        AppLogger.logDebug(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onResume() {
        AppLogger.logDebug(TAG, "onResume()");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppLogger.logDebug(TAG, "onStart()");
        // Registered in onStart and removed in onStop, so switchboard events reach this activity
        // only while it is visible.
        SwitchboardManager.getInstance(this).registerOnSwitchboardListener(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        AppLogger.logDebug(TAG, "onStop()");
        SwitchboardManager.getInstance(this).unregisterOnSwitchboardListener(this);
        super.onStop();
    }

    @Override
    public void onClickConfirmButton(String tag, String data) {
        AppLogger.logDebugFormat(TAG, "onClickConfirmButton(): tag = %s", tag);
        switch (tag) {
            // Confirming this dialog closes the screen.
            case "create_qr_code_fail_dialog":
                hideDialog();
                finish();
                break;

            case "perm_deny_dialog":
                hideDialog();
                // Hides the denial dialog and calls the base helper
                // startInstalledAppDetailsActivity, the action behind the dialog's Settings
                // button.
                startInstalledAppDetailsActivity();
                break;

            default:
                break;
        }
    }
}

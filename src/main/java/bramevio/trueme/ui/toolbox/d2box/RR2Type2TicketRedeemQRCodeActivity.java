/*
 * Shows a redeem QR code for a ticket box passed in by the launching intent, and lets the user
 * save it or, in self-redeem mode, redeem it directly. onCreate parses the box content and the
 * redeem payload from JSON extras. It finishes early when either is missing or the box type is
 * empty, and otherwise starts showQrCode before initViews wires the buttons. showQrCode builds the
 * bitmap off the main thread, sizes it to the screen, adds a logo and keeps the result in qrBitmap
 * for exportQrcodeFile. Clicks share the canClick flag against repeated taps, and the dialog
 * callbacks route by dialog tag to close the screen, re-enable clicks or open app settings.
 */
package bramevio.trueme.ui.toolbox.d2box;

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

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.R2BoxContent;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.rr2.ScanQRCodeToRedeemTicketPayload;
import bramevio.trueme.cloud.ruby.model.rr2.SelfRedeemTicketResp;
import bramevio.trueme.model.AccountQrCodeManager;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import app.files.FileManager;
import util.AppLogger;
import app.util.BackgroundExecutor;
import app.util.FabricEvents;
import util.FileUtils;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import app.keyserver.PermissionHelper;
import constants.PermissionConstants;

import java.util.List;

/**
 * Implements DialogListener so that dialogs built here, such as the storage-permission dialog,
 * report their buttons back through onCancelButton, onCancelDialog and onClickConfirmButton.
 */
public class RR2Type2TicketRedeemQRCodeActivity extends BasePinCodeActivity
        implements View.OnClickListener, MessageDialogFragment.DialogListener{

    private static final String TAG = AppLogger.getTagPrefix() + "RR2Type2TicketQRCodeActivity";

    private ImageView qrImageView;
    private Button confirmButton;
    private Button cancelButton;
    private TextView titleView, redeemCountsView, descriptionView;

    private int requestCode = 1001;
    private int counter = 0;
    private long lastClickTime = 0L ;
    /**
     * Cleared when confirm or the status action is handled, and set back to true only by the
     * redeem callbacks or the confirm_fail_dialog button. While it is false, those two click cases
     * return at once.
     */
    private boolean canClick = true;
    /**
     * Holds the logo-stamped QR bitmap at its size before display scaling. It stays null until
     * showQrCode succeeds, and it is the bitmap that exportQrcodeFile writes out.
     */
    private Bitmap qrBitmap;

    private R2BoxContent r2BoxContent;
    private ScanQRCodeToRedeemTicketPayload redeemPayload;
    /**
     * Read from the intent. When true, initViews shows the action bar status view and makes it
     * clickable, and that view is the only path to redeemQrCodeToSelfTicket.
     */
    private boolean selfRedeem = false;
    /**
     * Passed by exportQrcodeFile as the name of the saved QR file.
     */
    private String qrCodeText = "";

    /**
     * Saves qrBitmap on the BackgroundExecutor so the file work stays off the main thread. It then
     * returns to the main thread with runOnUiThread, because showMessage touches the UI. The same
     * qrCodeText value is passed as both name arguments, and Android Q or later gets a different
     * success string than older versions.
     */
    private void exportQrcodeFile() {
        AppLogger.logDebug(TAG, "exportQrcodeFile()");
        String fileName = qrCodeText;
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                FileManager.getInstance();
                FileManager.saveQrcode(RR2Type2TicketRedeemQRCodeActivity.this,
                        qrBitmap, fileName, fileName);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (FileUtils.isAndroidQOrLater()) {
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
     * Finds the views and registers this activity as click listener for back, confirm and cancel.
     * The QR image starts hidden and stays so until onPostExecute in showQrCode makes it visible.
     */
    private void initViews() {
        findViewById(R.id.back).setOnClickListener(this);

        // The status view becomes visible and clickable only in self-redeem mode. Otherwise its
        // click case in onClick is never reached.
        if (selfRedeem) {
            TextView statusTxt = (TextView) findViewById(R.id.actionbar_status);
            statusTxt.setOnClickListener(this);
            statusTxt.setVisibility(View.VISIBLE);
        }

        qrImageView = (ImageView) findViewById(R.id.upload_qr_code_image);
        qrImageView.setVisibility(View.GONE);
        confirmButton = (Button) findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(this);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Builds the storage-permission dialog. Its dialog_tag perm_deny_dialog is what
     * onClickConfirmButton matches to open app settings, while its cancel button ends in
     * onCancelButton and closes the screen. Returns null when context is null.
     */
    private MessageDialogFragment createPermDenyDialog(Context context) {
        AppLogger.logDebug(TAG, "getPermDenyDialogFragment()");
        if (context == null) {
            AppLogger.logError(TAG, "context should not be");
            return null;
        }

        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(RR2Type2TicketRedeemQRCodeActivity.this);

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

    /**
     * Runs once the runtime permission request started in onClick succeeds, and continues with the
     * export the user asked for.
     */
    private void onPermissionGranted(List<String> perms) {
        exportQrcodeFile();
    }

    private void onPermissionDenied(List<String> perms) {
        // show dialog with instructions to enable permission and use app settings
        showDialog(createPermDenyDialog(getApplicationContext()));
    }

    private void onBackButton(boolean isConfirmButton) {

    }

    /**
     * Sends the payload's QR string to the cloud API, with the result arriving later in the
     * callback. Both outcomes set canClick back to true, and success also finishes the activity.
     * The response is serialized with Gson only to feed the debug log.
     */
    private void redeemQrCodeToSelfTicket(String qrCode) {
        RubyCloudApi.getInstance().redeemQRCodeToSelfTicket(qrCode, new Callback.DefaultCallback<SelfRedeemTicketResp>() {
            @Override
            public void onSucceeded(SelfRedeemTicketResp res) {
                AppLogger.logDebug(TAG, "redeemQRCodeToSelfTicket: onSucceeded()");
                AppLogger.logDebugIfEnabled(TAG, "redeemQRCodeToSelfTicket: res = " + new Gson().toJson(res));
                finishIfAlive();
                if (res != null && res.redeemed_tickets != null) {
                    if (!TextUtils.isEmpty(res.redeemed_tickets.type)) {
                    }
                }
                canClick = true;
            }

            @Override
            public void onFailed(RestfulError error) {
                AppLogger.logError(TAG, "redeemQRCodeToSelfTicket: onFailed()");
                canClick = true;
            }
        });
    }

    /**
     * Generates the QR bitmap from redeemPayload in doInBackground and applies it in onPostExecute
     * on the main thread. onPostExecute is posted to the main thread, so it cannot run before
     * onCreate returns, and qrImageView has been set by initViews by then. A null result hides the
     * image and shows the generation error message.
     */
    private void showQrCode() {
        AppLogger.logDebug(TAG, "showMelreZaStoreQRCode()");

        FabricEvents.displayQrCodeEvent();

        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                // A missing payload yields null, which onPostExecute treats as a failed
                // generation.
                if (redeemPayload == null) {
                    AppLogger.logError(TAG,"createEnglishQRCodeWithLogo: mTransactionId is null");
                    return null;
                }

                return AccountQrCodeManager.getInstance().getRedeemType2QRCode(redeemPayload);
            }

            @Override
            protected void onPostExecute(Bitmap qrCode) {
                if (qrCode != null) {
                    Context context = ApplicationContextHelper.getInstance().getContext();

                    // Starts at 125 dp and grows to screen width / 1.8 whenever the screen is more
                    // than 1.8 times that wide. For example, a 1080 px screen with 125 dp = 344 px
                    // has a ratio above 1.8, so the size becomes 600 px. A 500 px screen has a
                    // ratio of about 1.45, so the size stays at 344 px.
                    int qrCodeSize = FileUtils.dpToPx(125.0f, getApplicationContext());
                    if (FileUtils.getScreenWidthPx()/qrCodeSize > 1.8) {
                        qrCodeSize = (int) (FileUtils.getScreenWidthPx()/1.8);
                    }

                    // The logo is stamped at the chosen size. Scaling then uses filter false,
                    // which gives nearest-neighbour sampling, so the code's module edges stay
                    // sharp instead of blurred.
                    qrCode = AccountQrCodeManager.getInstance().addR2Logo(qrCodeSize, qrCode, context);
                    qrImageView.setImageBitmap(Bitmap.createScaledBitmap(qrCode, qrCodeSize, qrCodeSize, false));
                    qrImageView.setVisibility(View.VISIBLE);
                    // Stores the logo version before the display scaling, so the exported file
                    // does not depend on the view size.
                    qrBitmap = qrCode;
                } else {
                    qrImageView.setVisibility(View.GONE);
                    showMessageById(R.string.button_generate_qrcode_api_error_msg_title, true);
                }
            }
        }.execute();
    }

    /**
     * The cancel button of any dialog closes the screen, whatever its tag.
     */
    @Override
    public void onCancelButton(String diagTag) {
        AppLogger.logDebug(TAG, "onCancelButton()");
        hideDialog();
        finish();
    }

    /**
     * Dismissing a dialog without a button also closes the screen, the same as cancelling it.
     */
    @Override
    public void onCancelDialog(String diagTag) {
        AppLogger.logDebug(TAG, "onCancelDialog()");
        hideDialog();
        finish();
    }

    /**
     * Dispatches by view id. Back and cancel close the screen at once, and confirm and the status
     * action are gated by canClick. The share id saves the QR directly when storage permission is
     * already held, and otherwise requests read and write storage, continuing in
     * onPermissionGranted or onPermissionDenied.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
            case R.id.cancel_button:
                AppLogger.logDebug(TAG, "onClick(): back button");
                onBackButton(false);
                finish();
                break;
            case R.id.confirm_button:
                if (!canClick) {
                    return;
                }
                canClick = false;
                onBackButton(true);
                break;
            case R.id.actionbar_status: {
                if (!canClick) {
                    return;
                }
                canClick = false;
                // The screen finishes right after the request is sent, without waiting for the
                // callback.
                redeemQrCodeToSelfTicket(redeemPayload.qrcode);
                finishIfAlive();
                break;
            }
            case R.id.bottom_share_button:
                if (PermissionHelper.hasPermissions(this, PermissionConstants.STORAGE)) {
                    exportQrcodeFile();
                } else {
                    PermissionHelper.with(this)
                            .runtime()
                            .permission(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .onGranted(this::onPermissionGranted)
                            .onDenied(this::onPermissionDenied)
                            .start();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Forwards to the two-argument overload with a null message, so all tag routing lives in one
     * place.
     */
    @Override
    public void onClickConfirmButton(String diagTag) {
        onClickConfirmButton(diagTag, null);
    }

    /**
     * super.onCreate and setContentView must come before any findViewById. Clearing FLAG_SECURE
     * lets this window be captured in screenshots and screen recordings.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_rr2_type_2_ticket_redeem_qrcode);
        setSnackbarContainer(findViewById(R.id.base_container));

        // Each extra is a JSON string parsed with Gson, and a missing extra parses to null. Each
        // early return below also skips initViews, so no click listeners get set.
        Intent intent = getIntent();
        if (intent != null) {
            r2BoxContent = new Gson().fromJson(intent.getStringExtra("RR2Type2TicketQRCodeActivity.R2BoxContent"), R2BoxContent.class);
            selfRedeem = intent.getBooleanExtra("RR2Type2TicketQRCodeActivity.R2BoxSelfRedeem", false);
            redeemPayload = new Gson().fromJson(intent.getStringExtra("RR2Type2TicketQRCodeActivity.QRcode.Signature.Transfer"), ScanQRCodeToRedeemTicketPayload.class);
            if (r2BoxContent == null) {
                AppLogger.logDebug(TAG, "mR2BoxContent is null");
                finishIfAlive();
                return;
            } else if (TextUtils.isEmpty(r2BoxContent.type)) {
                AppLogger.logDebug(TAG, "type is null");
                finishIfAlive();
                return;
            }

            if (redeemPayload == null) {
                AppLogger.logDebug(TAG, "mPremiumShareQrcode is null");
                finishIfAlive();
                return;
            }

            titleView = (TextView) findViewById(R.id.createdQRCreditTitle);
            redeemCountsView = (TextView) findViewById(R.id.redeem_counts);
            descriptionView = (TextView)findViewById(R.id.finish_description);
            // The title joins count and type with a space, so counts 3 gives "3 " followed by the
            // type text.
            titleView.setText(r2BoxContent.counts + " " + r2BoxContent.type);

            int oldCounts = r2BoxContent.counts;
            int oldExpiry = intent.getIntExtra("RR2Type2TicketQRCodeActivity.Old.Expiry", 0);

            // Started before initViews. The showQrCode comment explains why the image view is
            // ready when the result arrives.
            showQrCode();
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

    /**
     * Registers with the switchboard while visible. onStop removes the same registration, so the
     * two calls stay paired.
     */
    @Override
    protected void onStart() {
        AppLogger.logDebug(TAG, "onStart()");
        SwitchboardManager.getInstance(this).registerOnSwitchboardListener(RR2Type2TicketRedeemQRCodeActivity.this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        AppLogger.logDebug(TAG, "onStop()");
        SwitchboardManager.getInstance(this).unregisterOnSwitchboardListener(RR2Type2TicketRedeemQRCodeActivity.this);
        super.onStop();
    }

    /**
     * Routes dialog confirm buttons by tag. create_qr_code_fail_dialog closes the screen,
     * confirm_fail_dialog re-enables clicks, and perm_deny_dialog opens this app's settings page.
     * Any other tag goes to the base class.
     */
    @Override
    public void onClickConfirmButton(String diagTag, String message) {
        AppLogger.logDebugFormat(TAG, "onClickConfirmButton(): tag = %s", diagTag);
        switch (diagTag) {
            case "create_qr_code_fail_dialog": {
                hideDialog();
                finish();
                break;
            }
            case "confirm_fail_dialog": {
                canClick = true;
                hideDialog();
                break;
            }
            case "perm_deny_dialog": {
                hideDialog();
                startInstalledAppDetailsActivity();
                break;
            }
            default:
                super.onClickConfirmButton(diagTag, message);
                break;
        }
    }
}

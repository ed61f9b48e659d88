/*
 * Shows a pending commodity ticket redemption as a QR code and lets the user confirm or cancel it
 * with the server. onCreate decodes the R2BoxContent JSON and transaction id from the intent,
 * fills the summary, then starts QR generation in the background; initViews wires the buttons.
 * Confirm calls redeemConfirm(true), which on success opens D2BoxCommodityExchangeFinishActivity
 * and closes this screen and on failure shows a dialog, while back and cancel call
 * redeemConfirm(false) and finish at once. canConfirm and transactionId are shared by the click
 * handlers, the network callback and the dialog callbacks, and each dialog's tag routes its
 * buttons through onClickConfirmButton.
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

import androidx.appcompat.widget.AppCompatImageView;

import app.files.FileManager;
import util.AppLogger;
import app.util.BackgroundExecutor;
import app.util.FabricEvents;
import app.util.WalletUtils;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.R2BoxContent;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.D2CommodityQRCode;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.RedeemR2CommodityTicketResp;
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

public class D2BoxConfirmRedeemQRCodeActivity extends BasePinCodeActivity implements
        View.OnClickListener, MessageDialogFragment.DialogListener {

    private static final String TAG = AppLogger.getTagPrefix() + "D2BoxConfirmRedeemQRCodeActivity";
    private D2CommodityQRCode qrCode;
    /**
     * Holds the logo-decorated QR before scaling; it is set only when generation succeeds and is
     * what saveQrCodeFile writes.
     */
    private Bitmap qrBitmap;
    private ImageView qrImageView;
    private View actionBarView;
    private int requestCode = 1001;
    private int failCount = 0;
    private long lastActionTime = 0L;
    /**
     * Blocks repeated confirm taps: cleared when a confirm is sent, and set again on success, when
     * the failure dialog's OK is tapped, or when no failure dialog can be built.
     */
    private boolean canConfirm = true;
    private String qrFileName = "";
    /**
     * Read from the intent and cleared after any server reply, so once one request has been
     * answered further calls to redeemConfirm return without contacting the server.
     */
    private String transactionId = "";
    private TextView titleView;
    private TextView redeemCountsView;
    private TextView descriptionView;
    private R2BoxContent redeemContent;
    private Button confirmButton;
    private Button cancelButton;

    /**
     * The file is written on the background executor, then runOnUiThread switches back because
     * showMessage updates the UI; the success text differs between Android 10 and later and
     * earlier versions.
     */
    private void saveQrCodeFile() {
        AppLogger.logDebug(TAG, "exportQrcodeFile()");
        String fileName = qrFileName;
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                FileManager.getInstance();
                FileManager.saveQrcode(D2BoxConfirmRedeemQRCodeActivity.this, qrBitmap, fileName, fileName);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (WalletUtils.isAndroidQOrLater()) {
                            // Android 10 or later
                            showMessage(getString(R.string.toast_save_qrcode_success), false);
                        } else {
                            // Android 10 before
                            showMessage(getString(R.string.toast_save_qrcode_success_download), false);
                        }
                    }
                });
            }
        });
    }

    private void initViews() {
        // Called from onCreate after the QR task has started; the image is hidden here and only
        // made visible by that task's onPostExecute.
        findViewById(R.id.back).setOnClickListener(this);
        actionBarView = findViewById(R.id.actionbar_d2_commodity);
        // When the action bar view is present, its own back view gets the blue arrow and the bar
        // gets the exchange title.
        if (actionBarView != null) {
            AppCompatImageView imageBack = (AppCompatImageView) actionBarView.findViewById(R.id.back);
            imageBack.setImageResource(R.drawable.back_blue);
            TextView title = (TextView) actionBarView.findViewById(R.id.title);
            title.setText(R.string.tab_name_r2_premium_exchange);
        }
        qrImageView = (ImageView) findViewById(R.id.upload_qr_code_image);
        qrImageView.setVisibility(View.GONE);

        confirmButton = (Button) findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(this);

        cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Builds the dialog for a rejected confirm; when the content or its type is missing it returns
     * null and re-enables confirming itself, because no dialog OK will be there to do it.
     */
    private MessageDialogFragment getConfirmFailFragment(RestfulError error) {
        AppLogger.logDebug(TAG, "getConfirmFailFragment()");

        if (redeemContent == null) {
            canConfirm = true;
            return null;
        }

        if (redeemContent == null) {
            canConfirm = true;
            return null;
        }

        String type = redeemContent.type;
        if (TextUtils.isEmpty(type)) {
            canConfirm = true;
            return null;
        }

        final Context context = ApplicationContextHelper.getInstance().getContext();
        int errorCode = error.getErrorCode();
        // The premium variant of the message is chosen when the type equals "premium_ticket"
        // ignoring case, so "Premium_Ticket" matches as well.
        String errorMsg = RestfulError.getR2PremiumRedeemAndShareErrMsg(context, errorCode, type.equalsIgnoreCase("premium_ticket"));
        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setListener(this);

        Bundle args = new Bundle();
        args.putString("dialog_tag", "confirm_fail_dialog");
        args.putBoolean("support_description", true);
        // The OK tap comes back as tag confirm_fail_dialog, which re-enables the confirm button.
        args.putBoolean("support_cancel_button", false);

        // With a category, a generic title and a description quoting the error code are set first;
        // a non-empty message from RestfulError then replaces only the description and keeps that
        // title.
        if (!TextUtils.isEmpty(redeemContent.category)) {
            args.putString("title_text", context.getString(R.string.dialog_title_redeem_commodity_ticket_fail));
            args.putString("description_text", context.getString(R.string.dialog_message_redeem_commodity_ticket_fail, errorCode));
        }

        if (!TextUtils.isEmpty(errorMsg)) {
            args.putString("description_text", errorMsg);
        }
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns null for a null context; its confirm reaches onClickConfirmButton as
     * perm_deny_dialog and opens the app's settings, while its cancel closes the activity through
     * onCancelButton.
     */
    private MessageDialogFragment getPermDenyDialogFragment(Context context) {
        AppLogger.logDebug(TAG, "getPermDenyDialogFragment()");
        if (context == null) {
            AppLogger.logError(TAG, "context should not be");
            return null;
        }

        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setListener(this);

        Bundle args = new Bundle();
        args.putString("dialog_tag", "perm_deny_dialog");
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);
        args.putString("title_text", context.getString(R.string.grant_dangerous_permissions));
        args.putString("description_text", context.getString(R.string.grant_dangerous_permissions_storage));
        args.putString("confirm_button_text", context.getString(R.string.button_settings));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        fragment.setArguments(args);

        return fragment;
    }

    private void onStorageGranted(List<String> permissions) {
        saveQrCodeFile();
    }

    private void onStorageDenied(List<String> permissions) {
        showDialog(getPermDenyDialogFragment(getApplicationContext()));
    }

    /**
     * Sends the confirm or cancel decision for the held transaction id; with no id it returns
     * without a request.
     */
    private void redeemConfirm(boolean isConfirm) {
        AppLogger.logDebug(TAG, "redeemConfirm()");
        AppLogger.logDebugIfEnabled(TAG, "redeemConfirm: mTransactionId= " + transactionId);
        if (TextUtils.isEmpty(transactionId)) {
            return;
        }

        RubyCloudApi.getInstance().redeemConfirmR2CommodityTicket(transactionId, isConfirm, new Callback.DefaultCallback<RedeemR2CommodityTicketResp>() {

            @Override
            public void onSucceeded(RedeemR2CommodityTicketResp response) {
                AppLogger.logDebug(TAG, "redeemConfirmR2CommodityTicket: onSucceeded()");
                AppLogger.logDebugIfEnabled(TAG, "redeemConfirmR2CommodityTicket = " + new Gson().toJson(response));
                // For a cancel the activity was already finished by onClick, so this branch then
                // only resets state and broadcasts; only a confirm with a non-null response opens
                // the finish screen.
                canConfirm = true;
                hideDialog();
                ApplicationContextHelper.getInstance().getContext().sendBroadcast(new Intent("premium_d2box"));
                transactionId = "";
                if (response != null && isConfirm) {
                    Intent intent = new Intent(getApplicationContext(), D2BoxCommodityExchangeFinishActivity.class);
                    intent.putExtra("D2BoxCommodityExchangeFinishActivity.R2BoxContent", new Gson().toJson(redeemContent));
                    // The finish screen reads these three extras under the same keys; the content
                    // is serialised again with Gson so it arrives as JSON.
                    intent.putExtra("D2BoxCommodityExchangeFinishActivity.Old.Expiry", response.timestamp);
                    intent.putExtra("D2BoxCommodityExchangeFinishActivity.TransactionId", response.transaction_id);
                    startActivity(intent);
                    finishIfAlive();
                }
            }

            @Override
            public void onFailed(RestfulError error) {
                AppLogger.logError(TAG, "redeemConfirmR2CommodityTicket: onFailed()");
                // canConfirm stays false on failure until the user taps OK on the failure dialog.
                transactionId = "";
                showDialog(getConfirmFailFragment(error));
            }
        });
    }

    private void showMelreZaStoreQRCode() {
        AppLogger.logDebug(TAG, "showMelreZaStoreQRCode()");
        FabricEvents.displayQrCodeEvent();
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                Bitmap bitmap;
                // An empty id yields no bitmap, which makes onPostExecute hide the image and show
                // an error.
                if (TextUtils.isEmpty(transactionId)) {
                    AppLogger.logError(TAG, "createEnglishQRCodeWithLogo: mTransactionId is null");
                    return null;
                }

                bitmap = AccountQrCodeManager.getInstance().getTransactionIdQrCode(transactionId);

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    final Context context = ApplicationContextHelper.getInstance().getContext();
                    int qrSize = WalletUtils.dpToPx(125.0F, getApplicationContext());

                    // The side grows to a fraction of the screen when 125 dp is small: if 125 dp
                    // is 375 px on a 1080 px-wide screen, the ratio exceeds 1.8 and the side
                    // becomes 1080 / 1.8 = 600 px.
                    if ((WalletUtils.getScreenWidthPx() / qrSize) > 1.8) {
                        qrSize = (int) (WalletUtils.getScreenWidthPx() / 1.8);
                    }

                    bitmap = AccountQrCodeManager.getInstance().addD2Logo(qrSize, bitmap, context);
                    // The scaled copy is only displayed; the unscaled logo bitmap is kept for
                    // saving.
                    qrImageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, qrSize, qrSize, false));
                    qrImageView.setVisibility(View.VISIBLE);
                    qrBitmap = bitmap;
                } else {
                    qrImageView.setVisibility(View.GONE);
                    showMessageById(R.string.button_generate_qrcode_api_error_msg_title, true);
                }

                qrCode = null;
            }

        }.execute();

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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
            // A cancel request is sent and the activity finishes without waiting for the reply.
            case R.id.cancel_button:
                AppLogger.logDebug(TAG, "onClick(): back button");
                redeemConfirm(false);
                finish();
                break;
            case R.id.confirm_button:
                // Ignores taps while a confirm is in flight or its failure dialog is still open.
                if (!canConfirm) {
                    break;
                }
                canConfirm = false;
                redeemConfirm(true);
                break;
            case R.id.bottom_share_button:
                // With storage granted the QR is saved at once; otherwise both storage permissions
                // are requested, and a grant saves while a denial shows the settings dialog.
                if (PermissionHelper.hasPermissions(this, PermissionConstants.STORAGE)) { // storage is already granted
                    saveQrCodeFile();
                } else {
                    PermissionHelper.with(this).runtime()
                            .permission("android.permission.READ_EXTERNAL_STORAGE",
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                            ).onGranted(permissions -> {
                        onStorageGranted(permissions);
                    }).onDenied(permissions -> {
                        onStorageDenied(permissions);
                    }).start();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClickConfirmButton(String tag) {
        onClickConfirmButton(tag, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // Clearing FLAG_SECURE lets this window, QR code included, appear in screenshots and in
        // the recents preview.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_confirm_redeem_commodity_qrcode);
        setSnackbarContainer(this.findViewById(R.id.base_container));

        Intent intent = getIntent();
        if (intent != null) {
            Gson gson = new Gson();
            String contentJson = intent.getStringExtra("D2BoxConfirmRedeemQRCodeActivity.R2BoxContent");
            redeemContent = gson.fromJson(contentJson, R2BoxContent.class);
            // Invalid content finishes the activity and returns before initViews, so no buttons
            // are wired.
            if (redeemContent == null) {
                finishIfAlive();
                return;
            }
            if (TextUtils.isEmpty(redeemContent.type)) {
                finishIfAlive();
                return;
            }

            titleView = (TextView) findViewById(R.id.finish_title);
            redeemCountsView = (TextView) findViewById(R.id.redeem_counts);
            descriptionView = (TextView) findViewById(R.id.finish_description);
            titleView.setText(getString(R.string.label_text_commodity_ticket_exchange_confirm));
            redeemCountsView.setText("X " + String.valueOf(redeemContent.counts));
            descriptionView.setText(redeemContent.category + " " + redeemContent.type);

            int counts = redeemContent.counts;
            int oldExpiry = intent.getIntExtra("D2BoxConfirmRedeemQRCodeActivity.Old.Expiry", 0);
            transactionId = intent.getStringExtra("D2BoxConfirmRedeemQRCodeActivity.TransactionId");
            showMelreZaStoreQRCode();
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
        // Registered here and unregistered in onStop, so the listener is active only while the
        // screen is started.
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
    public void onClickConfirmButton(String tag, String extra) {
        AppLogger.logDebugFormat(TAG, "onClickConfirmButton(): tag = %s", tag);
        // Routes each dialog's confirm tap by tag; unknown tags fall through to the base class.
        switch (tag) {
            case "perm_deny_dialog":
                hideDialog();
                startInstalledAppDetailsActivity();
                break;
            case "confirm_fail_dialog":
                canConfirm = true;
                hideDialog();
                break;
            case "create_qr_code_fail_dialog":
                hideDialog();
                finish();
                break;
            default:
                super.onClickConfirmButton(tag, extra);
                break;
        }
    }
}

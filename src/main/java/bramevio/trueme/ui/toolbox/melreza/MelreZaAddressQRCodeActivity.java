/*
 * Displays a receive address as a QR code and lets the user share it by way of a screen capture.
 * onCreate reads the address and coin name from the launching intent and, when the address is
 * non-empty, builds the QR bitmap on a background thread; the result is scaled and revealed along
 * with the share button, or both stay hidden and an error message is shown. Sharing checks storage
 * permissions first and requests them at runtime when missing; a denial opens a dialog whose
 * confirm button leads to the app's settings screen. Dialog callbacks are routed by their tag
 * string.
 */
package bramevio.trueme.ui.toolbox.melreza;

import android.app.Activity;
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

import bramevio.trueme.model.AccountQrCodeManager;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;

import app.files.FileManager;
import util.AppLogger;
import app.util.BackgroundExecutor;
import app.util.WalletUtils;

import java.util.List;

import app.keyserver.PermissionHelper;
import constants.PermissionConstants;

public class MelreZaAddressQRCodeActivity extends BasePinCodeActivity implements View.OnClickListener, MessageDialogFragment.DialogListener {

    private static final String TAG = AppLogger.getTagPrefix() + "D2WalletAddressQRCodeActivity";

    private static final String PERM_DENY_DIALOG_TAG = "perm_deny_dialog";
    private static final String CREATE_QR_CODE_FAIL_DIALOG_TAG = "create_qr_code_fail_dialog";
    /**
     * Extra keys the launching intent must use. A missing address extra leaves the field null,
     * which TextUtils.isEmpty treats as empty, so no QR code is generated.
     */
    private static final String INTENT_ADDRESS = "MelreZaAddressQRCodeActivity.Address";
    private static final String INTENT_NAME = "MelreZaAddressQRCodeActivity.CoinName";

    private View actionBar;
    private ImageView qrCodeImage;
    private Button shareButton;

    /**
     * Holds the unscaled bitmap from the generator, set only after a successful render.
     */
    private Bitmap qrCodeBitmap;

    private int requestCode = 1001;

    private String address = "";
    private String coinName = "";

    private int permissionStage = 0;
    private long lastActionTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screen capture of the window. Clearing it lets the share path capture
        // this screen.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_d2_wallet_address_qrcode);
        setSnackbarContainer(findViewById(R.id.base_container));

        Intent intent = getIntent();
        if (intent != null) {
            address = intent.getStringExtra(INTENT_ADDRESS);
            coinName = intent.getStringExtra(INTENT_NAME);
            AppLogger.logDebugIfEnabled(TAG, "mMelreZaAddress = " + address);
            if (!TextUtils.isEmpty(address)) {
                // Runs before initViews, but onPostExecute is posted to the main thread and cannot
                // run until onCreate returns, so the views are bound by the time the result
                // arrives.
                showQRCode();
            }
        }
        initViews();
    }

    @Override
    protected void onStart() {
        AppLogger.logDebug(TAG, "onStart()");
        // Registered in onStart and removed in onStop, so switchboard callbacks only arrive while
        // the activity is visible.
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
     * Does not call super, so the system back key leaves the activity open. It closes only through
     * the back view or a dialog callback.
     */
    @Override
    public void onBackPressed() {
        AppLogger.logDebug(TAG, "onBackPressed()");
    }

    private void initViews() {
        findViewById(R.id.back).setOnClickListener(this);
        actionBar = findViewById(R.id.actionbar);

        qrCodeImage = findViewById(R.id.upload_qr_code_image);
        // Stays hidden until the background QR generation succeeds.
        qrCodeImage.setVisibility(View.GONE);
        shareButton = findViewById(R.id.bottom_share_button);
        shareButton.setOnClickListener(this);
        ((TextView) findViewById(R.id.address)).setText(address);
        ((TextView) findViewById(R.id.title)).setText(getString(R.string.label_text_receive_usdt, coinName));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_button:
            case R.id.back:

                AppLogger.logDebug(TAG, "onClick(): back button");
                finish();
                break;

            case R.id.bottom_share_button:

                // When the permissions are already held, the file is exported at once. Otherwise
                // the export waits for the runtime request to report back through one of the two
                // callbacks below.
                if (PermissionHelper.hasPermissions(this, PermissionConstants.STORAGE)) {
                    exportQrcodeFile();
                } else {
                    PermissionHelper.with(this).runtime()
                            .permission("android.permission.READ_EXTERNAL_STORAGE",
                                    "android.permission.WRITE_EXTERNAL_STORAGE")
                            .onGranted(this::onStoragePermissionGranted)
                            .onDenied(this::onStoragePermissionDenied).start();
                }
                break;
            default:
        }
    }

    @Override
    public void onClickConfirmButton(String tag) {
        // Dialogs without a text field reuse the same routing, with a null text.
        onClickConfirmButton(tag, null);
    }

    @Override
    public void onClickConfirmButton(String tag, String editText) {

        AppLogger.logDebugFormat(TAG, "onClickConfirmButton(): tag = %s", tag);
        // The tag tells which dialog was confirmed. The permission dialog opens the system app
        // details screen, and the QR failure dialog closes the activity.
        switch (tag) {
            case PERM_DENY_DIALOG_TAG:

                hideDialog();
                startInstalledAppDetailsActivity();
                break;

            case CREATE_QR_CODE_FAIL_DIALOG_TAG:

                hideDialog();
                finish();
                break;

            default:

                // Tags this class does not own are passed to the base class, which handles its own
                // dialogs.
                super.onClickConfirmButton(tag, editText);
                break;
        }
    }

    @Override
    public void onCancelDialog(String tag) {
        // Every cancelled dialog closes the activity whatever its tag, including a cancelled
        // permission prompt.
        AppLogger.logDebug(TAG, "onCancelDialog()");
        hideDialog();
        finish();
    }

    @Override
    public void onCancelButton(String tag) {
        AppLogger.logDebug(TAG, "onCancelButton()");
        hideDialog();
        finish();
    }

    private void showQRCode() {
        AppLogger.logDebug(TAG, "showQRCode()");

        // doInBackground runs on a worker thread and onPostExecute on the main thread, so only
        // showQrCodeResult touches views.
        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... unused) {
                return loadQrCodeBitmap(unused);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                showQrCodeResult(result);
            }

            protected Bitmap loadQrCodeBitmap(Void... unused) {
                // The address is checked again here because this task reads the field
                // independently of the caller's check.
                if (TextUtils.isEmpty(address)) {
                    AppLogger.logError(TAG, "createEnglishQRCodeWithLogo: uploadQRCode is null");
                    return null;
                }

                return AccountQrCodeManager.getInstance().getMelreZaAddressQrCode(address);
            }

            protected void showQrCodeResult(Bitmap result) {
                if (result != null) {
                    ApplicationContextHelper.getInstance().getContext();
                    // The base display size is 125 dp, converted to pixels for this device.
                    int width = WalletUtils.dpToPx(125.0F, getApplicationContext());
                    // Keep the QR code at least 1/1.8 of the screen width
                    if (WalletUtils.getScreenWidthPx() / width > 1.8) {
                        // Example: on a 1080 px wide screen where dpToPx gives 375 px, the ratio
                        // is above 1.8, so the width becomes 1080 / 1.8 = 600 px.
                        width = (int) (WalletUtils.getScreenWidthPx() / 1.8);
                    }
                    // The result is scaled to a square of that width. Passing false disables
                    // filtering, so the modules keep hard edges instead of blurring.
                    qrCodeImage.setImageBitmap(Bitmap.createScaledBitmap(result, width, width, false));
                    qrCodeImage.setVisibility(View.VISIBLE);
                    qrCodeBitmap = result;
                    try {
                        shareButton.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        AppLogger.logError(TAG, "showQRCode is null = " + ex);
                    }
                } else {
                    qrCodeImage.setVisibility(View.GONE);
                    shareButton.setVisibility(View.GONE);
                    // A null result, from an empty address or a failed generation, hides both
                    // views and reports the error.
                    showMessageById(R.string.button_generate_qrcode_api_error_msg_title, true);
                }
            }

        }.execute();
    }

    private void onStoragePermissionGranted(List<String> perms) {
        exportQrcodeFile();
    }

    /**
     * A denial leads to a dialog that offers the settings screen, where the user can grant the
     * permission by hand.
     */
    private void onStoragePermissionDenied(List<String> perms) {
        MessageDialogFragment permDenyDialogFragment = createPermDenyDialog(getApplicationContext());
        showDialog(permDenyDialogFragment);
    }

    private void exportQrcodeFile() {
        AppLogger.logDebug(TAG, "exportQrcodeFile()");
        // Sharing requires a saved sign-up contact. Without one, the tap does nothing visible and
        // is only logged.
        if (SharedPrefManager.getInstance(this).loadSignUpContact() == null) {
            AppLogger.logError(TAG, "exportQrcodeFile: selfContact is null");
            return;
        }

        Activity activity = this;

        // The capture and share run on the background executor so the tap does not block the UI
        // thread. The share text is built from the coin name and address.
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    FileManager.getInstance().takeScreenShotAndShare(activity, false,
                            getString(R.string.hdwallet_receive_usdt_qrcode_share_by_other_app, coinName, address), "", "");
                }
            }
        });
    }

    /**
     * Builds the permission-denied dialog entirely through its arguments bundle and registers this
     * activity as the listener. It returns null when no context is given.
     */
    private MessageDialogFragment createPermDenyDialog(Context context) {

        AppLogger.logDebug(TAG, "getPermDenyDialogFragment()");
        if (context == null) {
            AppLogger.logError(TAG, "context should not be");
            return null;
        }

        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(this);

        Bundle bundle = new Bundle();

        // This tag is handed back in onClickConfirmButton, and that is how the confirm press is
        // routed to the settings screen.
        bundle.putString("dialog_tag", PERM_DENY_DIALOG_TAG);
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", true);
        bundle.putString("title_text", context.getString(R.string.grant_dangerous_permissions));
        bundle.putString("description_text",
                context.getString(R.string.grant_dangerous_permissions_storage));
        bundle.putString("confirm_button_text", context.getString(R.string.button_settings));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));

        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

}

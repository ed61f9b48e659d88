/*
 * Displays a store's payment QR code and lets the user save it as an image file. onCreate reads a
 * store item from the intent as JSON and builds a MelreZaQRCode from it. It then starts an
 * AsyncTask that renders the store QR with a logo; a second AsyncTask renders a QR for the owner
 * address read from the stored wallet info. Both results land in fields on the main thread. The
 * share button checks storage permission, asking for it if needed, and exportQrcodeFile composes
 * and saves the image on a background executor. A denial opens a dialog whose confirm button goes
 * to the app settings and whose cancel button closes the screen. A switchboard listener is
 * registered in onStart and removed in onStop.
 */
package bramevio.trueme.ui.toolbox.melreza;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import bramevio.trueme.cloud.ruby.model.d2.MelreZaQRCode;
import bramevio.trueme.database.model.MelreZaStoreItem;
import bramevio.trueme.model.AccountQrCodeManager;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import app.files.FileManager;
import util.AppLogger;
import app.util.BackgroundExecutor;
import app.util.FabricEvents;
import app.util.WalletUtils;

import java.util.List;

import app.keyserver.PermissionHelper;
import constants.PermissionConstants;

public class MelreZaPaymentQRCodeActivity extends BasePinCodeActivity implements View.OnClickListener, MessageDialogFragment.DialogListener {

    private static final String TAG = AppLogger.getTagPrefix() + "D2WalletPaymentQRCodeActivity";

    private View actionBarView;

    private ImageView qrCodeImage;
    private TextView creditText;
    private Button shareButton;
    /**
     * The logo-decorated store QR at its generated size, set by loadStoreQrCode. Export uses this
     * bitmap rather than the scaled copy shown on screen.
     */
    private Bitmap qrBitmap;

    private MelreZaQRCode walletQrCode;
    private MelreZaStoreItem storeItem;
    private int requestCode = 1001;
    private int mode = 0;
    private long timestamp = 0;
    private String melreZaAddress = "";
    /**
     * Filled asynchronously by loadAddressQrCode. It stays null when there is no wallet info or no
     * address.
     */
    private Bitmap addressQrBitmap;

    private void exportQrcodeFile() {
        AppLogger.logDebug(TAG, "exportQrcodeFile()");
        // Builds two strings: a name part joined by an underscore, and a visible description
        // joined by a space. For example, store_couts 7 and store "Main" give "0007_Main" and
        // "0007 Main".
        String userData = String.format("%04d", storeItem.store_couts) + "_" + storeItem.store;
        String description = String.format("%04d", storeItem.store_couts) + " " + storeItem.store;
        if (storeItem.counts != null && !TextUtils.isEmpty(storeItem.counts.value)) {
            // Amount is the value scaled down by 10^exp; for example, value "1500" with exp 2
            // gives 15.0. A zero amount adds no suffix.
            double amounts = Double.valueOf(storeItem.counts.value) / Math.pow(10, storeItem.counts.exp);
            if (amounts != 0) {
                // With an owner address, the amount is appended in parentheses on the same line.
                // Without one, it goes on a new line after the pay label.
                if (!TextUtils.isEmpty(melreZaAddress))
                    description = description + " (" + WalletUtils.formatAmountForCurrency("", amounts) + ")";
                else
                    description = description + "\n" + getString(R.string.lable_text_d2_pay_usdt) + " " + WalletUtils.formatAmountForCurrency("", amounts);
            }
        }

        String usdt = getString(R.string.label_text_r2_daddy_qrcode_export_crypto_currency);
        // A copy is needed because description is reassigned above, and an anonymous class can
        // only capture effectively final locals.
        String finalDescription = description;
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Without an address, only the store QR is saved. With one, the address QR, the
                // address, a label and a logo drawable are added, and X Point store items use
                // their own save variant.
                if (TextUtils.isEmpty(melreZaAddress))
                    FileManager.getInstance().saveQrcode(MelreZaPaymentQRCodeActivity.this, qrBitmap, userData, finalDescription);
                else {
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                            R.drawable.r2_daddy_pay);
                    if ("X Point".equalsIgnoreCase(storeItem.coin_name))
                        FileManager.getInstance().saveQrcodeWithAddressForXPoint(MelreZaPaymentQRCodeActivity.this, qrBitmap, userData, finalDescription, addressQrBitmap, melreZaAddress, usdt, bitmap);
                    else
                        FileManager.getInstance().saveQrcodeWithAddress(MelreZaPaymentQRCodeActivity.this, qrBitmap, userData, finalDescription, addressQrBitmap, melreZaAddress, usdt, bitmap);
                }
                // The toast-style message must run on the UI thread. Its text depends on whether
                // the device runs Android Q or later.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (WalletUtils.isAndroidQOrLater()) {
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
     * Wires the back and title views to finish, and styles the action bar if it exists. For X
     * Point store items, it recolours the credit views and the share button green.
     */
    private void setupViews() {
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.title).setOnClickListener(this);
        actionBarView = findViewById(R.id.actionbar_d2_wallet);
        if (actionBarView != null) {
            AppCompatImageView backImage = actionBarView.findViewById(R.id.back);
            backImage.setImageDrawable(getDrawable(R.drawable.back_blue));
            TextView titleText = actionBarView.findViewById(R.id.title);
            titleText.setText(R.string.page_title_d2_wallet_show_store_qr_code);
            AppCompatImageView notifiedSet = actionBarView.findViewById(R.id.notified_set);
            notifiedSet.setOnClickListener(this);
            notifiedSet.setVisibility(View.VISIBLE);
        }

        qrCodeImage = findViewById(R.id.upload_qr_code_image);
        // Kept hidden until loadStoreQrCode delivers a bitmap.
        qrCodeImage.setVisibility(View.GONE);

        shareButton = findViewById(R.id.bottom_share_button);
        shareButton.setOnClickListener(this);
        if (walletQrCode != null) {
            TextView r2d2Store = findViewById(R.id.d2_wallet_store_payment_spot);
            r2d2Store.setText(String.format("%04d", walletQrCode.store_counts) + " " + walletQrCode.r2d2_store);
            TextView createdQRCreditTitle = findViewById(R.id.createdQRCreditTitle);
            TextView createdQRCredit = findViewById(R.id.createdQRCredit);
            if ("X Point".equalsIgnoreCase(walletQrCode.coin_name)) {
                createdQRCreditTitle.setText(getString(R.string.lable_text_d2_pay_usdt).replace("USDT", getString(R.string.xcoin_name)));
                createdQRCreditTitle.setTextColor(getColor(R.color.v2_green));
                createdQRCredit.setTextColor(getColor(R.color.v2_green));

                shareButton.setBackground(getDrawable(R.drawable.button_casper_sqare_green));
            }
        }
    }

    /**
     * Returns null when no context is given. The dialog tag "perm_deny_dialog" routes the confirm
     * button in onClickConfirmButton.
     */
    private MessageDialogFragment getPermDenyDialogFragment(Context context) {
        AppLogger.logDebug(TAG, "getPermDenyDialogFragment()");
        if (context == null) {
            AppLogger.logError(TAG, "context should not be");
            return null;
        }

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

    /**
     * Callback from PermissionHelper. The permission list is ignored, and a grant goes straight to
     * export.
     */
    private void onStoragePermissionGranted(List permissionsList) {
        exportQrcodeFile();
    }

    /**
     * A denial shows the dialog that offers the app settings or cancel; cancelling closes this
     * screen.
     */
    private void onStoragePermissionDenied(List permissionsList) {
        showDialog(getPermDenyDialogFragment(getApplicationContext()));
    }

    private void loadAddressQrCode() {
        AppLogger.logDebug(TAG, "showAddressQRCode()");
        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                // An empty address yields null, so addressQrBitmap keeps its previous value.
                if (TextUtils.isEmpty(melreZaAddress)) {
                    AppLogger.logError(TAG, "showAddressQRCode: melreZaAddress is null");
                    return null;
                }
                return AccountQrCodeManager.getInstance().getMelreZaAddressQrCode(melreZaAddress);
            }

            @Override
            protected void onPostExecute(Bitmap qrCodeBitmap) {
                if (qrCodeBitmap != null) {
                    Context context = ApplicationContextHelper.getInstance().getContext();

                    int pixelSize = WalletUtils.dpToPx(125F, getApplicationContext());
                    if (WalletUtils.getScreenWidthPx() / pixelSize > 1.8) {
                        pixelSize = (int) (WalletUtils.getScreenWidthPx() / 1.8);
                    }
                    // Only stored for use by exportQrcodeFile; the address QR is not shown on this
                    // screen.
                    addressQrBitmap = qrCodeBitmap;
                }
            }
        }.execute();
    }

    /**
     * Generates the store QR off the main thread, then in onPostExecute adds the logo, shows a
     * scaled copy, fills the credit text and reveals the share button.
     */
    private void loadStoreQrCode() {
        AppLogger.logDebug(TAG, "showMelreZaStoreQRCode()");
        FabricEvents.trackDisplayQrCode();
        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                if (walletQrCode == null) {
                    AppLogger.logError(TAG, "createEnglishQRCodeWithLogo: uploadQRCode is null");
                    return null;
                }
                return AccountQrCodeManager.getInstance().getMelreZaQrCode(walletQrCode);
            }

            @Override
            protected void onPostExecute(Bitmap qrCodeBitmap) {
                if (qrCodeBitmap != null) {
                    Context context = ApplicationContextHelper.getInstance().getContext();

                    int pixelSize = WalletUtils.dpToPx(125F, getApplicationContext());
                    // The base size is 125dp in pixels, but the QR grows to the screen width
                    // divided by 1.8 when the screen is wider than that. For example, with 375px
                    // and a screen width of 1080, the size becomes 600.
                    if (WalletUtils.getScreenWidthPx() / pixelSize > 1.8) {
                        pixelSize = (int) (WalletUtils.getScreenWidthPx() / 1.8);
                    }
                    // The logo version is kept unscaled in qrBitmap for export. The view gets a
                    // square copy scaled to pixelSize without filtering.
                    Bitmap resizedBitmap = AccountQrCodeManager.getInstance().addR2Logo(pixelSize, qrCodeBitmap, context);
                    Bitmap bitmap = Bitmap.createScaledBitmap(resizedBitmap, pixelSize, pixelSize, false);
                    qrCodeImage.setImageBitmap(bitmap);
                    qrCodeImage.setVisibility(View.VISIBLE);
                    qrBitmap = resizedBitmap;
                    double credits = 0;
                    // Credits stay 0 when counts or their value are missing, and a zero leaves the
                    // credit view's layout text in place.
                    if (walletQrCode.counts != null && !TextUtils.isEmpty(walletQrCode.counts.value))
                        credits = Double.valueOf(walletQrCode.counts.value) / Math.pow(10, walletQrCode.counts.exp);
                    creditText = findViewById(R.id.createdQRCredit);
                    if (credits != 0)
                        creditText.setText(WalletUtils.formatAmountForCurrency("", credits));
                    try {
                        shareButton.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        AppLogger.logError(TAG, "showCreditQRCode is null = " + e);
                        walletQrCode = null;
                    }
                } else {
                    qrCodeImage.setVisibility(View.GONE);
                    shareButton.setVisibility(View.GONE);
                    showMessageById(R.string.button_generate_qrcode_api_error_msg_title, true);
                }
                // After either result, walletQrCode is null. Export reads storeItem and qrBitmap,
                // not walletQrCode.
                walletQrCode = null;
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
            case R.id.notified_set:
                Intent intent = new Intent(this, MelreZaNotifiedAccountActivity.class);
                // The notify-settings screen starts only when a store item was parsed, and
                // receives the store's id and name.
                if (storeItem != null) {
                    intent.putExtra("MelreZaNotifiedAccountActivity.Store.Id", storeItem.id);
                    intent.putExtra("MelreZaNotifiedAccountActivity.Store.Name", storeItem.store);
                    startActivity(intent);
                }
                break;
            case R.id.cancel_button:
            case R.id.back:
            case R.id.title:
                AppLogger.logDebug(TAG, "onClick(): back button");
                finish();
                break;

            case R.id.bottom_share_button:
                // With storage permission already granted, the export runs at once; otherwise both
                // storage permissions are requested and the callbacks above decide what happens
                // next.
                if (PermissionHelper.hasPermission(this, PermissionConstants.STORAGE)) {
                    exportQrcodeFile();
                } else {
                    PermissionHelper.with(this)
                            .runtime()
                            .permissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .onGranted(this::onStoragePermissionGranted)
                            .onDenied(this::onStoragePermissionDenied)
                            .start();
                }
                break;
        }
    }

    @Override
    public void onClickConfirmButton(String tag) {
        // Delegates to the two-argument form with a null account.
        onClickConfirmButton(tag, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // Clears FLAG_SECURE on this window so that the QR screen can be captured in screenshots.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_payment_qrcode);
        // Gives showMessage and showMessageById a container to attach their messages to.
        setSnackbarContainer(findViewById(R.id.base_container));
        Intent intent = getIntent();
        if (intent != null) {
            String requestedQRCode = intent.getStringExtra("MelreZaPaymentQRCodeActivity.Store");
            storeItem = new Gson().fromJson(requestedQRCode, MelreZaStoreItem.class);
            if (storeItem != null && storeItem.counts != null) {
                walletQrCode = new MelreZaQRCode(storeItem.uuid, storeItem.store, storeItem.store_couts, storeItem.counts, storeItem.coin_name);
                // The store QR is built only when the store item has counts. setupViews runs after
                // this call but before its result, since onPostExecute is posted to the main
                // thread and cannot run until onCreate returns.
                loadStoreQrCode();
            }
            // The owner address comes from the stored wallet info, not from the intent.
            String d2InfoJson = SharedPrefManager.getInstance().getMelreZaInfo();
            HDWalletInfo melreZaInfo = new Gson().fromJson(d2InfoJson, HDWalletInfo.class);
            if (melreZaInfo != null) {
                melreZaAddress = melreZaInfo.getOwner_USDT_Trc20_Address();
                loadAddressQrCode();
            }
        }

        setupViews();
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

        SwitchboardManager switchboardMananger = SwitchboardManager.getInstance(this);
        // Registered before super.onStart and paired with the unregister call in onStop.
        switchboardMananger.registerOnSwitchboardListener(this);

        super.onStart();
    }

    @Override
    protected void onStop() {
        AppLogger.logDebug(TAG, "onStop()");

        SwitchboardManager switchboardMananger = SwitchboardManager.getInstance(this);
        switchboardMananger.unregisterOnSwitchboardListener(this);

        super.onStop();
    }

    @Override
    public void onClickConfirmButton(String tag, String account) {
        AppLogger.logDebugFormat(TAG, "onClickConfirmButton(): tag = %s", tag);
        // Denied permission opens the app settings, a QR creation failure closes the screen, and
        // every other tag goes to the base class.
        switch (tag) {
            case "perm_deny_dialog":
                hideDialog();
                startInstalledAppDetailsActivity();
                break;
            case "create_qr_code_fail_dialog":
                hideDialog();
                finish();
                break;
            default:
                super.onClickConfirmButton(tag, account);
                break;
        }
    }
}

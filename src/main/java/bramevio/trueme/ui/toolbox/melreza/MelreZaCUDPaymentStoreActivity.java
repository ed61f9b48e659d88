/*
 * Runs a form for creating a new payment store, or editing or deleting an existing one that
 * arrives as JSON in the launching intent. Every edit of the store-name or amount field calls
 * checkInputData, which parses the amount, converts it through the USDT exchange rate when that
 * mode is on, and refreshes the amount label. It then picks uiState and posts EVENT_UI_UPDATE, so
 * that MessageHandler makes updateUI enable or disable the buttons. The create, update and delete
 * buttons call RubyCloudApi; delete first goes through a confirmation dialog. Each request
 * finishes the activity on success and shows a GenericDialogFragment on failure, and the dialog
 * callbacks route by tag string, closing the screen for some tags. When either first-store flag is
 * set, a ticket image is loaded from preferences or SwitchboardManager caches, and tapping it
 * opens RR2TicketCropActivity.
 */
package bramevio.trueme.ui.toolbox.melreza;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaBalanceCounts;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateStoreAndQRCodeResponse;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.DeleteStoreResponse;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2MelreZaStore;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.UpdateStoreNameResponse;
import bramevio.trueme.database.model.MelreZaStoreItem;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.RR2Manager;
import bramevio.trueme.model.ShareFileServiceManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.ui.crop.RR2TicketCropActivity;
import bramevio.trueme.ui.widget.BaseAppCompatActivity;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.GenericDialogFragment;

import com.fiziico.r2.R;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import util.AppLogger;
import app.util.FabricEvents;
import app.util.WalletUtils;

import app.files.FileManager;
import util.FileUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This MelreZaCUDPaymentStoreActivity class extends {@link BasePinCodeActivity},
 * to create, update or delete the payment store
 */
public class MelreZaCUDPaymentStoreActivity extends BasePinCodeActivity implements
        TextWatcher, View.OnClickListener, TextView.OnEditorActionListener,
        GenericDialogFragment.DialogListener {
    /**
     * Log tag built on AppLogger's prefix, used by every log call here, including the static
     * MessageHandler.
     */
    private static final String TAG = AppLogger.getTagPrefix() + "D2WalletCUDPaymentStoreActivity";

    // Activity UI state
    private static final int DEFAULT_STATE_1 = 1;
    /**
     * Values of uiState read by updateUI. checkInputData only ever chooses DEFAULT_STATE_1 or
     * READY_STATE_2, while QUIT_STATE_5 and QUERY_STATE_6 are set inside MessageHandler before it
     * calls updateUI.
     */
    private static final int READY_STATE_2 = 2;
    private static final int QUIT_STATE_5 = 5;
    private static final int QUERY_STATE_6 = 6;
    private static final int INPUT_DATA_STATE_7       = 7;

    // Handler messages
    private static final int EVENT_UI_UPDATE = 1;
    /**
     * Values of Message.what handled by MessageHandler; for EVENT_QUERY_PERSON_CLOUD the message
     * obj may carry an Integer error code.
     */
    private static final int EVENT_QUERY_PERSON_CLOUD = 2;
    private static final int EVENT_QUIT = 3;

    /**
     * Created in onCreate before initViews, because initViews prefills the edit fields in edit
     * mode, and that already runs checkInputData, which posts to this handler.
     */
    private MessageHandler handler;

    private TextInputLayout pointInputLayout;
    private LinearLayout selectPanel;
    private TextInputLayout storeInputLayout;
    private TextView tradeCountsText;

    private EditText storeEdit;
    private EditText pointEdit;
    private TextView storeCountsText;
    private TextView inputTitle;
    private Button createStoreButton;
    private Button updateStoreButton;
    private Button deleteButton;

    private ImageView rr2ImageView;

    /**
     * Written only by MessageHandler for EVENT_QUERY_PERSON_CLOUD and read by getFailFragment to
     * choose the failure text.
     */
    private int errorCode;

    /**
     * Set by checkInputData, onCreate and MessageHandler, and read only by updateUI, so it must be
     * assigned before updateUI runs.
     */
    private int uiState;

    /**
     * Store being edited, parsed from the STORE_TAG extra. Null means create mode, which decides
     * the page title, which action button is shown, and whether update or delete can send a
     * request.
     */
    private MelreZaStoreItem storeItem;

    private static final int DEFAULT_ERROR_NUM = 1;

    /**
     * Evaluates to 1001. getFailFragment compares errorCode against it.
     */
    private int authErrorCode = DEFAULT_ERROR_NUM + 1000;

    /**
     * Keys of the intent extras read in onCreate: a JSON MelreZaStoreItem under STORE_TAG and two
     * booleans that turn on the ticket image.
     */
    private final static String STORE_TAG = "MelreZaCUDPaymentStoreActivity.Store";

    private final static String FIRST_STORE_TAG = "MelreZaCUDPaymentStoreActivity.First.Store";

    private final static String FIRST_STORE_SERIES_TAG = "MelreZaCUDPaymentStoreActivity.First.Store.Series";

    /**
     * Synchronized list that onResume clears when preferences report fake mode.
     */
    private final List recentItems = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Copied in initViews from the stored account expiry info and clamped so it is never negative.
     */
    private double creditPoint = 0d;

    /**
     * Trimmed text of the store-name field, rebuilt by checkInputData and sent as the name in the
     * create and update requests.
     */
    private String storeName = "";

    /**
     * Amount shared by checkInputData, the currency toggle and both requests. In USDT mode it
     * holds the entered local-currency value already divided by the USDT exchange rate.
     */
    private double amount = 0d;

    /**
     * Flipped by the copy_add click, and decides whether checkInputData treats the entered value
     * as local currency to be converted.
     */
    private boolean isUsdtMode = false;

    /**
     * Set from the intent; when either flag is true, initViews and onResume call showRR2Ticket,
     * and isFirstStore also triggers the ticket download in onCreate.
     */
    private boolean isFirstStore = false;
    private boolean isFirstStoreSeries = false;


    /**
     * This function reads the input fields and updates the UI state from them.
     */
    private void checkInputData() {
        // Runs after every edit of either field and at the end of the currency toggle. It rebuilds
        // amount and storeName from scratch, so nothing from the previous call carries over.
        String targetStore = storeEdit.getText().toString().trim();
        String point = pointEdit.getText().toString().trim();
        // Reset first, so an empty or unparsable field leaves 0. Commas are stripped as thousands
        // separators, so "1,234.5" parses to 1234.5.
        amount = 0d;
        if (!TextUtils.isEmpty(point)) {
            try {
                amount = Double.parseDouble(point.replace(",", ""));
            } catch (Exception e) {
                AppLogger.logError(TAG, "checkInputData exception: " + e);
            }
        }
        if (isUsdtMode) {
            HDWalletInfo walletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
            // In this mode the entered value is in local currency and is turned into USDT by
            // division: with a rate of 31, an entry of 310 becomes an amount of 10.
            amount = amount / walletInfo.getExchangeRate("USDT");

            tradeCountsText.setText(getString(R.string.label_text_currency_usdt_with_amount,
                    WalletUtils.formatUsdtAmount("USDT", amount)));
        } else {
            updateAmountText(tradeCountsText, amount);
        }
        // In V2 wallet mode the label gets the arrival-amount text and is then hidden together
        // with the currency toggle, so the user sees neither.
        if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
            HDWalletInfo walletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);

            final int ownerTransactionFee = (walletInfo != null) ? walletInfo.getOwnerTransactionFee() : 0;
            double actualArrivalAmount = (amount - ownerTransactionFee > 0) ? amount : 0;

            tradeCountsText.setText(getString(R.string.label_text_actual_arrival_amount,
                    WalletUtils.addThousandsSeparators(String.valueOf((int) actualArrivalAmount))));

            tradeCountsText.setVisibility(View.GONE);
            findViewById(R.id.copy_add).setVisibility(View.INVISIBLE);
        }
        storeName = "";
        if (!TextUtils.isEmpty(targetStore)) {
            try {
                storeName = targetStore;
            } catch (Exception e) {
                AppLogger.logError(TAG, "checkInputData exception: " + e);
            }
        }
        if (!TextUtils.isEmpty(storeName)) {
            HDWalletInfo walletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
            final int ownerTransactionFee = (walletInfo != null) ? walletInfo.getOwnerTransactionFee() : 0;

            // In V2 mode a nonzero amount must exceed the owner fee. With a fee of 5, an amount of
            // 3 keeps DEFAULT_STATE_1, while 8, or an empty field giving 0, yields READY_STATE_2.
            // In other modes any non-blank name is enough.
            if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
                if (amount != 0 && !(amount > ownerTransactionFee)) {
                    uiState = DEFAULT_STATE_1;
                } else {
                    uiState = READY_STATE_2;
                }
            } else {
                uiState = READY_STATE_2;
            }
        } else {
            uiState = DEFAULT_STATE_1;
        }
        // Posted instead of calling updateUI directly: the handler was built on the main thread in
        // onCreate, and it ignores the message once the activity is finishing.
        handler.sendEmptyMessage(EVENT_UI_UPDATE);
    }


    /**
     * This function sets up all UI views.
     */
    private void initViews() {
        // Needs storeItem and both first-store flags already read from the intent, because they
        // choose the title, the visible action button, and whether the ticket image is drawn.
        View actionBarView;

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.title).setOnClickListener(this);
        if ((actionBarView = findViewById(R.id.actionbar_d2_wallet)) != null) {
            AppCompatImageView backButton = actionBarView.findViewById(R.id.back);
            backButton.setImageDrawable(getDrawable(R.drawable.back_blue));
            TextView titleText = actionBarView.findViewById(R.id.title);
            if (storeItem != null) {
                titleText.setText(R.string.page_title_d2_wallet_edit_store_name);
            } else {
                titleText.setText(R.string.page_title_d2_wallet_add_store);
            }

            ImageView mRr2Staff = (ImageView) actionBarView.findViewById(R.id.rr2_staff);
            mRr2Staff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                }
            });
            mRr2Staff.setVisibility(View.INVISIBLE);
        }

        selectPanel = findViewById(R.id.select_panel);
        selectPanel.setVisibility(View.VISIBLE);

        deleteButton = findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(this);
        deleteButton.setEnabled(false);

        pointEdit = findViewById(R.id.point);
        pointEdit.setFilters(new InputFilter[] { new BaseAppCompatActivity.DecimalInputFilter(10, 2) });
        pointEdit.setHint(WalletUtils.getAddCoinUsdtName());
        pointInputLayout = findViewById(R.id.point_input_layout);
        findViewById(R.id.copy_add).setOnClickListener(this);
        pointEdit.addTextChangedListener(this);
        pointEdit.setOnEditorActionListener(this);

        storeEdit = findViewById(R.id.store);
        storeInputLayout = findViewById(R.id.store_input_layout);

        tradeCountsText = findViewById(R.id.trade_counts_twd);
        updateAmountText(tradeCountsText, 0);

        inputTitle = findViewById(R.id.input_title);
        // The credit point comes from stored expiry info; a negative value such as -12.5 is stored
        // as 0.
        ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance(this).loadAccountExpiredDate();
        if (expiredTimeInfo != null) {
            creditPoint = expiredTimeInfo.getCreditPoint();
            if (creditPoint < 0) {
                creditPoint = 0d;
            }
            HDWalletInfo walletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
            if (walletInfo != null) {
                inputTitle.setText(WalletUtils.getUsdtBalanceText("", true));
            }
        }

        // Attached before the edit-mode prefill below, so each setText there runs checkInputData.
        // The first of those calls still sees an empty amount field and computes an amount of 0.
        storeEdit.addTextChangedListener(this);
        storeEdit.setOnEditorActionListener(this);

        updateStoreButton = findViewById(R.id.update_store_button);
        createStoreButton = findViewById(R.id.create_store_button);
        storeCountsText = findViewById(R.id.store_counts);

        if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
            updateStoreButton.setBackground(getDrawable(R.drawable.button_casper_green));
            createStoreButton.setBackground(getDrawable(R.drawable.button_casper_green));

            TextView messageText = findViewById(R.id.text_warm_reminder);
            // In V2 mode the buttons get a different background, and every "USDT" in the reminder
            // text is replaced with the xcoin_name string.
            messageText.setText(getString(R.string.label_d2_wallet_add_store_warm_reminder_message).replace("USDT",getString(R.string.xcoin_name)));
        }

        if (storeItem != null) {
            SharedPrefManager.getInstance().isV2WalletNotD2();
            deleteButton.setEnabled(true);
            storeCountsText.setVisibility(View.VISIBLE);

            // %04d pads the store count to four digits, so a count of 7 shows as "ID: 0007".
            String counts = String.format("%04d", storeItem.store_couts);
            storeCountsText.setText("ID: " + counts);

            if (storeItem.counts != null && !TextUtils.isEmpty(storeItem.store)) {
                storeEdit.setText(storeItem.store);
                double storeAmount = 0;
                // The stored amount is a value scaled by a power of ten: value 12345 with exp 2
                // gives 123.45. A result of zero leaves the amount field empty.
                storeAmount += Double.valueOf(storeItem.counts.value) / Math.pow(10.0, storeItem.counts.exp);
                if (storeAmount != 0) {
                    pointEdit.setText(WalletUtils.formatAmountForCurrency("", storeAmount));
                }
            }
            // Starts disabled even when prefilled; it becomes enabled only when checkInputData
            // reaches READY_STATE_2.
            updateStoreButton.setEnabled(false);
            updateStoreButton.setVisibility(View.VISIBLE);
            updateStoreButton.setOnClickListener(this);
        } else {
            storeCountsText.setVisibility(View.GONE);
            createStoreButton.setEnabled(false);
            createStoreButton.setVisibility(View.VISIBLE);
            createStoreButton.setOnClickListener(this);
        }

        rr2ImageView = findViewById(R.id.rr2_img);
        // Hidden by default; showRR2Ticket makes it visible only when a sign-up contact exists and
        // the RR2 role is restored.
        rr2ImageView.setVisibility(View.GONE);

        if (isFirstStore || isFirstStoreSeries) {
            showRR2Ticket();
        }
    }

    private void updateAmountText(final TextView tradeCountsText, final double amount) {
        // Converts amount with the wallet's USDT exchange-rate helper and appends the currency
        // code from preferences; used for the label whenever USDT mode is off.
        final HDWalletInfo walletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        final String currency = SharedPrefManager.getInstance().getCurrency();
        tradeCountsText.setText(WalletUtils.formatUsdtAmount("USDT", walletInfo.getExchangeRateCoinValue("USDT", amount)) + " " + currency);
    }

    /**
     * This function is set RR2 ticket to rr2_img.
     */
    private void showRR2Ticket() {
        // Called from initViews and again on every onResume while a first-store flag is set.
        // Either early return leaves the image hidden and the reminders and delete button
        // untouched.
        final ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
        if (selfContact == null) {
            return;
        }

        if (!RR2Manager.getInstance().isSelfRR2RoleRestored()) {
            return;
        }

        rr2ImageView.setVisibility(View.VISIBLE);

        TextView title_warm_reminder_text = findViewById(R.id.title_warm_reminder);
        TextView end_warm_reminder_text = findViewById(R.id.text_warm_reminder);
        // Showing the ticket replaces the warm-reminder texts and hides the delete button.
        title_warm_reminder_text.setVisibility(View.GONE);
        end_warm_reminder_text.setVisibility(View.GONE);

        deleteButton.setVisibility(View.INVISIBLE);

        if (isFirstStore) {
            // Reads the ticket saved as Base64 in preferences, which onCreate's download callback
            // writes, so a fresh download is picked up on the next resume.
            String base64Str = SharedPrefManager.getInstance().loadRR2TicketBitmap();
            if (!TextUtils.isEmpty(base64Str)) {
                BitmapDrawable bmp = new BitmapDrawable(getResources(), FileUtils.decodeBase64Bitmap(base64Str));
                rr2ImageView.setImageBitmap(bmp.getBitmap());
                rr2ImageView.setImageBitmap(bmp.getBitmap());
                rr2ImageView.setColorFilter(null);
            }
        }

        if (isFirstStoreSeries) {
            if (storeItem != null) {
                if (storeItem.extra != null) {
                    // The file path is the RR2 folder, the user's uid, then type-subtype:
                    // ticket_type 3 and ticket_sub_type 1 give a file named 3-1.png under that
                    // uid.
                    String file_path = FileManager.getRr2FolderPath(this)
                            + selfContact.getUid() + "/"
                            + storeItem.extra.ticket_type + "-"
                            + storeItem.extra.ticket_sub_type
                            +  ".png";
                    AppLogger.logDebugIfEnabled(TAG, "getPPGTicketImageFromUidMap: file_name = " + file_path);
                    Bitmap zoomBitmap = SwitchboardManager.getInstance().getPPGTicketImageFromUidMap(file_path);
                    if (zoomBitmap != null) {
                        AppLogger.logDebugIfEnabled(TAG, "getPPGTicketImageFromUidMap: bitmap = " + FileUtils.encodeBitmapToBase64(zoomBitmap));
                        rr2ImageView.setImageBitmap(zoomBitmap);
                        rr2ImageView.setImageBitmap(zoomBitmap);
                    }
                    // This preference lookup runs even when the uid-map lookup succeeded, so when
                    // both return a bitmap the one found here is what stays shown.
                    zoomBitmap = SwitchboardManager.getInstance().getPPGTicketImageFromSharePref(file_path);
                    if (zoomBitmap != null) {
                        AppLogger.logDebugIfEnabled(TAG, "getPPGTicketImageFromSharePref: bitmap = " + FileUtils.encodeBitmapToBase64(zoomBitmap));
                        rr2ImageView.setImageBitmap(zoomBitmap);
                        rr2ImageView.setImageBitmap(zoomBitmap);
                    }
                }

            }
        }

        // A tap opens RR2TicketCropActivity, passing the series ticket bitmap and its type and
        // subtype when the item has an extra.
        rr2ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = ApplicationContextHelper.getInstance().getContext();
                Intent intent = new Intent(context, RR2TicketCropActivity.class);

                if (storeItem != null) {
                    if (storeItem.extra != null) {
                        String file_path = FileManager.getRr2FolderPath(context)
                                + selfContact.getUid() + "/"
                                + storeItem.extra.ticket_type + "-"
                                + storeItem.extra.ticket_sub_type
                                +  ".png";
                        Bitmap zoomBitmap = SwitchboardManager.getInstance().getPPGTicketImageFromUidMap(file_path);

                        if (zoomBitmap != null) {
                            try {
                                // MediaStore.insertImage stores the bitmap in the media store and
                                // returns its content URI string. Any failure is logged, and the
                                // crop screen still opens without data.
                                Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), zoomBitmap, null, null));
                                intent.setData(uri);
                            } catch (Exception e) {
                                AppLogger.logError(TAG, " intent.setData(uri) = " + e.toString());
                            }
                        }
                        intent.putExtra("rr2_type", storeItem.extra.ticket_type);
                        intent.putExtra("rr2_subtype", storeItem.extra.ticket_sub_type);

                    }
                }
                // Started in every case, so with no storeItem or extra the crop screen receives
                // neither the image nor the type extras.
                startActivity(intent);
            }
        });
    }

    /**
     * This function is used to update all UI view.
     * @see #DEFAULT_STATE_1
     * @see #READY_STATE_2
     * @see #QUIT_STATE_5
     * @see #QUERY_STATE_6
     * @see #INPUT_DATA_STATE_7
     */
    private void updateUI() {
        AppLogger.logDebug(TAG,"updateUI()");
        // DEFAULT and QUERY disable both action buttons. READY enables create, and also update
        // when storeItem is set. QUIT finishes the activity.
        switch (uiState) {
            case DEFAULT_STATE_1:
                createStoreButton.setEnabled(false);
                updateStoreButton.setEnabled(false);
                break;
            case READY_STATE_2:
                if (storeItem != null) {
                    if (!storeName.equalsIgnoreCase(storeItem.store)) {
                        updateStoreButton.setEnabled(true);
                    } else {
                        updateStoreButton.setEnabled(true);
                    }
                }
                createStoreButton.setEnabled(true);
                break;
            case QUIT_STATE_5:
                finish();
                break;
            case QUERY_STATE_6:
                createStoreButton.setEnabled(false);
                updateStoreButton.setEnabled(false);
                // The fail dialog carries the delete-fail tag, so confirming or dismissing it also
                // finishes the activity.
                showDialog(getFailFragment(this));
                break;
            case INPUT_DATA_STATE_7:
                // Hides the amount input and the select panel, leaving only the store-name part of
                // the form.
                pointInputLayout.setEnabled(false);
                pointInputLayout.setVisibility(View.GONE);
                selectPanel.setVisibility(View.GONE);
                break;
            default:
                break;
        }

    }

    /**
     * This function is used to returns a {@link GenericDialogFragment} instance to
     * tell the user that deleting the store has failed.
     * @param context is used as extract parameters.
     * @param msg is used as extract parameters
     */
    private GenericDialogFragment getDeleteFailFragment(Context context, String msg)
    {
        // Because of this tag, confirming, cancelling or dismissing the dialog makes
        // onClickConfirmButton, onCancelButton or onCancelDialog finish the activity as well.
        final String TITLE_TAG = "delete_store_fail_dialog";
        AppLogger.logDebug(TAG,"getDeleteFailFragment()");
        GenericDialogFragment fragment = new GenericDialogFragment();
        fragment.setListener(MelreZaCUDPaymentStoreActivity.this);

        final Bundle bundle = new Bundle();
        bundle.putString("dialog_tag", TITLE_TAG);
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", false);

        bundle.putString("title_text", context.getString(R.string.dialog_title_d2_wallet_delete_store_fail));
        bundle.putString("description_text", msg);
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * This function is used to returns a {@link GenericDialogFragment} instance to
     * ask user to delete store.
     * @param context is used as extract parameters.
     */
    private GenericDialogFragment getDeleteConfirmFragment(Context context)
    {
        // Confirming this dialog is what sends the delete request, in the DELETE_TAG case of
        // onClickConfirmButton; cancelling only hides it.
        final String TITLE_TAG = "delete_store_confirm_dialog";
        AppLogger.logDebug(TAG,"getDeleteConfirmFragment()");
        GenericDialogFragment fragment = new GenericDialogFragment();
        fragment.setListener(MelreZaCUDPaymentStoreActivity.this);

        final Bundle bundle = new Bundle();
        bundle.putString("dialog_tag", TITLE_TAG);
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", true);

        bundle.putString("title_text", context.getString(R.string.dialog_title_d2_wallet_delete_store));
        bundle.putString("description_text", context.getString(R.string.dialog_message_d2_wallet_delete_store));
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * This function is used to returns a {@link GenericDialogFragment} instance to
     * tell the user that adding the store has failed.
     * @param context is used as extract parameters.
     * @param msg is used as extract parameters
     */
    private GenericDialogFragment getAddStoreFailFragment(Context context, String msg)
    {
        // Shown by the create request's onFailed, with msg being either the mapped server message
        // or the generic text carrying the error code.
        AppLogger.logDebug(TAG,"getAddStoreFailFragment()");
        GenericDialogFragment fragment = new GenericDialogFragment();
        fragment.setListener(MelreZaCUDPaymentStoreActivity.this);

        final Bundle bundle = new Bundle();
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", false);

        bundle.putString("title_text", context.getString(R.string.dialog_title_d2_wallet_add_store));
        bundle.putString("description_text", msg);
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * This function is used to returns a {@link GenericDialogFragment} instance to
     * tell the user that updating the store has failed.
     * @param context is used as extract parameters.
     * @param msg is used as extract parameters
     * @param add_tag is used as extract parameters
     */
    private GenericDialogFragment getUpdateFailFragment(Context context, String msg, boolean add_tag)
    {
        final String TITLE_TAG = "update_store_fail_dialog";
        AppLogger.logDebug(TAG,"getUpdateFailFragment()");
        GenericDialogFragment fragment = new GenericDialogFragment();
        fragment.setListener(MelreZaCUDPaymentStoreActivity.this);

        final Bundle bundle = new Bundle();
        // With add_tag true the dialog carries the update-fail tag, so closing it also finishes
        // the activity. With false it is only hidden and the user stays on the form.
        if (add_tag) {
            bundle.putString("dialog_tag", TITLE_TAG);
        }
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", false);

        bundle.putString("title_text", context.getString(R.string.dialog_title_d2_wallet_edit_store_name));
        bundle.putString("description_text", msg);
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * This function is used to returns a {@link GenericDialogFragment} instance to
     * ask user ok to leave the current activity.
     * @param context is used as extract parameters.
     */
    private GenericDialogFragment getFailFragment(Context context)
    {
        // Shares the delete-fail tag, so closing this dialog ends the screen too.
        final String TITLE_TAG = "delete_store_fail_dialog";
        AppLogger.logDebug(TAG,"getFailFragment()");
        String msgStr = "";
        // An errorCode of 10 gives the network-error text, and one equal to authErrorCode gives
        // the authentication text. Any other code, such as 42, is shown as its number "42".
        final int TIMEOUT_ERROR = 10;
        if (errorCode == TIMEOUT_ERROR) {
            msgStr = getString(R.string.toast_message_check_network_error);
        } else if (errorCode == authErrorCode) {
            msgStr = getString(R.string.key_error_detail_login_msg_authentication_failure);
        } else {
            msgStr = String.valueOf(errorCode);
        }

        GenericDialogFragment fragment = new GenericDialogFragment();
        fragment.setListener(MelreZaCUDPaymentStoreActivity.this);

        final Bundle bundle = new Bundle();
        bundle.putString("dialog_tag", TITLE_TAG);
        bundle.putBoolean("support_description", true);
        String buttonStr = getString(R.string.button_generate_qrcode);

        if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
            // In V2 mode the word "USDT" in the title is replaced with the xcoin_name string, as
            // in initViews.
            buttonStr = buttonStr.replace("USDT",getString(R.string.xcoin_name));
        }
        bundle.putString("title_text", buttonStr);
        bundle.putString("description_text", context.getString(R.string.transfer_credits_dialog_fail_message, msgStr));
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * This function re-checks the input data after the user edits a field.
     * @param editable the edited text.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        // Any edit of either field re-derives amount, storeName and uiState.
        checkInputData();
    }

    /**
     * This function is used to let the user to cancel the dialog
     * @param tag the dialog tag.
     */
    @Override
    public void onCancelButton(String tag) {
        AppLogger.logDebug(TAG,"onCancelButton()");
        final String UPDATE_TAG = "update_store_fail_dialog";
        final String DELETE_FAIL_TAG = "delete_store_fail_dialog";
        // Update-fail and delete-fail dialogs close the activity along with the dialog; any other
        // tag only hides the dialog.
        switch (tag) {
            case UPDATE_TAG:
                hideDialog();
                finish();
                break;
            case DELETE_FAIL_TAG:
                hideDialog();
                finish();
                break;
            default:
                hideDialog();
                break;
        }
    }

    /**
     * This function is used to let the user to dismiss the dialog
     * @param tag the dialog tag.
     */
    @Override
    public void onCancelDialog(String tag) {
        AppLogger.logDebug(TAG,"onCancelDialog()");
        final String UPDATE_TAG = "update_store_fail_dialog";
        final String DELETE_FAIL_TAG = "delete_store_fail_dialog";
        // Same routing as onCancelButton, so dismissing a failure dialog ends the screen just as
        // its button does.
        switch (tag) {
            case UPDATE_TAG:
                hideDialog();
                finish();
                break;
            case DELETE_FAIL_TAG:
                hideDialog();
                finish();
                break;
            default:
                hideDialog();
                break;
        }
    }

    /**
     * This function handles clicks on the page's views.
     * @param view the clicked view.
     */
    @Override
    public void onClick(View view) {
        // Back and title both finish the screen. The other cases toggle currency mode or start one
        // of the three store requests.
        switch (view.getId()) {
            case R.id.back:
            case R.id.title:
                AppLogger.logDebug(TAG, "onClick(): back button");
                finish();
                break;
            case R.id.copy_add:
                final String currency = SharedPrefManager.getInstance().getCurrency();
                // Switches the amount field between USDT and local currency. Turning the mode off
                // writes the USDT amount back into the field, and turning it on writes the
                // converted local value. Each setText runs checkInputData again while the new mode
                // is already in effect.
                final HDWalletInfo walletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);

                if (isUsdtMode) {
                    isUsdtMode = false;
                    if (walletInfo != null) {
                        inputTitle.setText(WalletUtils.getUsdtBalanceText("", true));
                    }
                    pointEdit.setHint(WalletUtils.getAddCoinUsdtName());
                    if (!TextUtils.isEmpty(pointEdit.getText().toString())) {
                        pointEdit.setText(WalletUtils.formatUsdtAmount("USDT", amount));
                    }
                    updateAmountText(tradeCountsText, amount);
                } else {
                    isUsdtMode = true;
                    inputTitle.setText(getString(R.string.label_text_enter_currency_with_amount,
                            currency, WalletUtils.formatUsdtAmount("USDT",
                                    walletInfo.getExchangeRateCoinValue("USDT", walletInfo.getSelfUSDTBalance()))));

                    pointEdit.setHint(WalletUtils.getCurrencyDisplayNameByRate(currency));
                    if (!TextUtils.isEmpty(pointEdit.getText().toString())) {
                        pointEdit.setText(WalletUtils.formatUsdtAmount("USDT", walletInfo.getExchangeRateCoinValue("USDT", amount)));
                    }
                    tradeCountsText.setText(WalletUtils.formatUsdtAmount("USDT", amount));
                }

                // Called again so that uiState and the label also refresh when the field is empty
                // and no setText ran.
                checkInputData();
                break;
            case R.id.create_store_button:
                // All three request buttons check the network first and show a message instead of
                // sending.
                if (!WalletUtils.isNetworkAvailable(this)) {
                    AppLogger.logError(TAG, "onClick: NO NETWORK");
                    showMessageById(R.string.oobe_email_sign_up_check_network, false);
                    return;
                }
                FabricEvents.melreZaAddEvent();
                // The request amount is built as a USDT balance from amount after
                // WalletUtils.floorToCents.
                MelreZaBalanceCounts counts =  WalletUtils.buildBalanceCounts("USDT", WalletUtils.floorToCents(amount));
                final HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
                // The type is "TT" by default and "USDT-trc20" when the stored wallet is bound and
                // has an address. V2 mode sets "X Point", which overrides both.
                String type = "TT";
                // This local shadows the isUsdtMode field; the currency toggle plays no part in
                // choosing the request type.
                final boolean isUsdtMode = (hdWalletInfo != null) &&
                        hdWalletInfo.isBind() &&
                        hdWalletInfo.hasAddress();
                if (isUsdtMode) {
                    type = "USDT-trc20";
                }

                if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
                    type = "X Point";
                }

                // On success the activity simply finishes and nothing is written locally, unlike
                // update and delete, which change SharedPrefManager.
                RubyCloudApi.getInstance().createStoreAndQRCode(type, storeName, counts, new bramevio.trueme.cloud.ruby.Callback.DefaultCallback<CreateStoreAndQRCodeResponse>() {
                    @Override
                    public void onSucceeded(CreateStoreAndQRCodeResponse createStoreAndQRCodeResponse) {
                        AppLogger.logDebug(TAG, "createStoreAndQRCode: onSucceeded()");
                        AppLogger.logDebugIfEnabled(TAG, "createStoreAndQRCode res = " + new Gson().toJson(createStoreAndQRCodeResponse));
                        finish();
                    }

                    @Override
                    public void onFailed(RestfulError error) {
                        AppLogger.logError(TAG,"createStoreAndQRCode: onFailed()");
                        String droidCostomErrorMsg = "";
                        if (error != null) {
                            String soucreMsg = error.getMessage();
                            if (!TextUtils.isEmpty(soucreMsg)) {
                                // A server message containing the unique-constraint text means the
                                // name is already taken. An empty or other message falls through
                                // to the generic text with error.getErrorCode(). A null error
                                // shows "error msg not found".
                                if (soucreMsg.contains("duplicate key value violates unique constraint")) {
                                    droidCostomErrorMsg = getString(R.string.dialog_message_d2_wallet_add_store_fail_by_store_name_already_exist);
                                } else {
                                    droidCostomErrorMsg = "";
                                }
                            }
                        } else {
                            showDialog(getAddStoreFailFragment(getApplicationContext(), "error msg not found"));
                            return;
                        }

                        if (TextUtils.isEmpty(droidCostomErrorMsg)) {
                            droidCostomErrorMsg =  getString(R.string.dialog_message_d2_wallet_add_store_fail, String.valueOf(error.getErrorCode()));
                        }
                        showDialog(getAddStoreFailFragment(getApplicationContext(), droidCostomErrorMsg));
                        return;
                    }

                });
                break;
            case R.id.delete_button:
                if (!WalletUtils.isNetworkAvailable(this)) {
                    AppLogger.logError(TAG, "onClick: NO NETWORK");
                    showMessageById(R.string.oobe_email_sign_up_check_network, false);
                    return;
                }
                // Delete only opens the confirmation dialog here; the request is sent from
                // onClickConfirmButton.
                showDialog(getDeleteConfirmFragment(getApplicationContext()));
                break;
            case R.id.update_store_button:
                if (!WalletUtils.isNetworkAvailable(this)) {
                    AppLogger.logError(TAG, "onClick: NO NETWORK");
                    showMessageById(R.string.oobe_email_sign_up_check_network, false);
                    return;
                }
                FabricEvents.melreZaEditEvent();
                MelreZaBalanceCounts couts =  WalletUtils.buildBalanceCounts("USDT", WalletUtils.floorToCents(amount));

                // Without storeItem this click sends nothing.
                if (storeItem != null) {
                    RubyCloudApi.getInstance()
                            .updateStoreName(storeItem.id, storeName, couts, new bramevio.trueme.cloud.ruby.Callback.DefaultCallback<UpdateStoreNameResponse>() {
                                @Override
                                public void onSucceeded(UpdateStoreNameResponse resp) {
                                    AppLogger.logDebug(TAG, "updateStoreName: onSucceeded()");
                                    AppLogger.logDebugIfEnabled(TAG, "updateStoreName res = " + new Gson().toJson(resp));

                                    if (resp != null) {
                                        // The QR code from the response is saved through
                                        // SharedPrefManager before the screen closes.
                                        SharedPrefManager.getInstance().saveMelreZaStoreByQrcode(resp.qrcode);
                                    }
                                    finish();
                                }

                                @Override
                                public void onFailed(RestfulError error) {
                                    AppLogger.logError(TAG, "updateStoreName: onFailed()");
                                    String droidCostomErrorMsg = "";
                                    boolean add_tag = false;
                                    if (error != null) {
                                        String soucreMsg = error.getMessage();

                                        if (!TextUtils.isEmpty(soucreMsg)) {
                                            if (soucreMsg.contains("duplicate key value violates unique constraint")) {
                                                droidCostomErrorMsg = getString(R.string.dialog_message_d2_wallet_edit_store_name_fail_by_store_name_already_exist);
                                                add_tag = false;
                                            } else if (soucreMsg.contains("no rows in result set")) {
                                                droidCostomErrorMsg = getString(R.string.dialog_message_d2_wallet_edit_store_name_fail_by_store_name_not_exist);
                                                add_tag = true;
                                            } else {
                                                droidCostomErrorMsg = "";
                                                add_tag = false;
                                            }
                                        }
                                    } else {
                                        showDialog(getUpdateFailFragment(getApplicationContext(), "error msg not found", false));
                                        return;
                                    }

                                    if (TextUtils.isEmpty(droidCostomErrorMsg)) {
                                        droidCostomErrorMsg =  getString(R.string.dialog_message_d2_wallet_edit_store_name_fail, String.valueOf(error.getErrorCode()));
                                    }

                                    if (add_tag) {
                                        // The R2MelreZaStore passed to deleteMelreZaStore is built
                                        // from the edited item's count, name and uuid.
                                        R2MelreZaStore store = new R2MelreZaStore();
                                        store.store_couts = storeItem.store_couts;
                                        store.store = storeItem.store;
                                        store.uuid = storeItem.uuid;
                                        SharedPrefManager.getInstance().deleteMelreZaStore(store);
                                    }
                                    showDialog(getUpdateFailFragment(getApplicationContext(), droidCostomErrorMsg, add_tag));
                                    return;
                                }
                            });
                }
                break;
            default:
                // do nothing
        }
    }

    /**
     * This function is used to let the user to confirm the dialog
     * @param tag the dialog tag.
     */
    @Override
    public void onClickConfirmButton(String tag) {
        // Confirm without an extra value goes through the two-argument overload with null.
        onClickConfirmButton(tag, null);
    }

    /**
     * This function sets up the activity when it is created.
     * @param bundle This is the main thing you will use to send data into an activity
     */
    @Override
    protected void onCreate(Bundle bundle) {
        AppLogger.logDebug(TAG, "onCreate()");
        super.onCreate(bundle);
        // Clearing FLAG_SECURE lets this window be captured in screenshots and shown on non-secure
        // displays.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_cud_payment_store);
        setSnackbarContainer(findViewById(R.id.base_container));

        Intent intent = getIntent();
        if (intent != null) {
            String itemStr = intent.getStringExtra(STORE_TAG);
            isFirstStore = intent.getBooleanExtra(FIRST_STORE_TAG, false);
            isFirstStoreSeries = intent.getBooleanExtra(FIRST_STORE_SERIES_TAG, false);
            // Gson returns null for a null string, so a missing STORE_TAG extra leaves storeItem
            // null and the screen in create mode.
            storeItem = new Gson().fromJson(itemStr, MelreZaStoreItem.class);
            AppLogger.logDebugIfEnabled(TAG, "mMelreZaStoreItem = " + new Gson().toJson(storeItem));
            if (storeItem != null) {
                if (storeItem.extra != null) {
                    AppLogger.logDebugIfEnabled(TAG, "mMelreZaStoreItem ticket_type = " + storeItem.extra.ticket_type);
                    AppLogger.logDebugIfEnabled(TAG, "mMelreZaStoreItem ticket_sub_type = " + storeItem.extra.ticket_sub_type);
                    AppLogger.logDebugIfEnabled(TAG, "mMelreZaStoreItem sn = " + storeItem.extra.sn);

                }
            }

            AppLogger.logDebugIfEnabled(TAG, "mMelreZaStoreItem mFirstStore = " + isFirstStore);
            AppLogger.logDebugIfEnabled(TAG, "mMelreZaStoreItem mFirstStoreSeries = " + isFirstStoreSeries);

        }

        // Must come before initViews, whose prefill triggers checkInputData and its
        // sendEmptyMessage call.
        handler = new MessageHandler(this);
        initViews();

        // This overrides whatever state the prefill computed. Queued EVENT_UI_UPDATE messages read
        // uiState only when handled, so they apply this state too, and both buttons stay disabled
        // until the user edits a field.
        uiState = DEFAULT_STATE_1;
        updateUI();

        if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
            // The V2 arrival-amount label starts at 0 and is hidden along with the currency
            // toggle, matching checkInputData.
            tradeCountsText.setText(getString(R.string.label_text_actual_arrival_amount, String.valueOf(0)));
            tradeCountsText.setVisibility(View.GONE);
            findViewById(R.id.copy_add).setVisibility(View.INVISIBLE);
        }

        final ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
        // Without a sign-up contact only the ticket download is skipped; the form set up above is
        // still usable.
        if (selfContact == null) {
            AppLogger.logError(TAG, "getBulletinText: selfContact is null");
            return;
        }
        final String uid = selfContact.getUid();
        final String email = selfContact.getEmail();
        final String alias = selfContact.getAliasName();

        // The ticket is downloaded only for a first store and only once the RR2 role is restored,
        // the same condition showRR2Ticket checks before it draws anything.
        if (isFirstStore) {
            if (RR2Manager.getInstance().isSelfRR2RoleRestored()) {
                try {
                    ShareFileServiceManager.getInstance().downloadRR2TicketIcon(uid, new ShareFileServiceManager.DownloadCallback() {
                        @Override
                        public void onDownloadProgress(int progress) {
                        }

                        @Override
                        public void onDownloadFinish(String file_path) {
                            AppLogger.logDebugIfEnabled(TAG, "downloadRR2TicketIcon: onDownloadFinish(), file_path = " + file_path);
                            try {
                                // The bitmap is saved to preferences as Base64 and read back, so
                                // the image shown is the same copy showRR2Ticket reads on later
                                // resumes. Decode or encode errors are printed, and the cache sync
                                // below still runs.
                                Bitmap bitmap = BitmapFactory.decodeFile(file_path);
                                String base64Str = FileUtils.encodeBitmapToBase64(bitmap);
                                SharedPrefManager.getInstance().saveRR2TicketBitmap(base64Str);
                                base64Str = SharedPrefManager.getInstance().loadRR2TicketBitmap();
                                if (!TextUtils.isEmpty(base64Str)) {
                                    BitmapDrawable bmp = new BitmapDrawable(getResources(), FileUtils.decodeBase64Bitmap(base64Str));
                                    rr2ImageView.setImageBitmap(bmp.getBitmap());
                                    rr2ImageView.setImageBitmap(bmp.getBitmap());
                                    rr2ImageView.setColorFilter(null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // After syncing the downloaded file into the uid map, the map's bitmap
                            // is preferred and the preference copy is used only when the map has
                            // none.
                            SwitchboardManager.getInstance().syncContactRR2TicketImageFromUidMap(uid, file_path);
                            Bitmap zoomBitmap = SwitchboardManager.getInstance().getRR2TicketImageFromUidMap(uid);
                            if (zoomBitmap != null) {
                                rr2ImageView.setImageBitmap(zoomBitmap);
                                rr2ImageView.setImageBitmap(zoomBitmap);
                            } else {
                                zoomBitmap = SwitchboardManager.getInstance().getRR2TicketImageFromSharePref(uid);
                                if (zoomBitmap != null) {
                                    rr2ImageView.setImageBitmap(zoomBitmap);
                                    rr2ImageView.setImageBitmap(zoomBitmap);
                                }
                            }
                        }

                        @Override
                        public void onDownloadFail() {
                            AppLogger.logError(TAG, "downloadRR2TicketIcon: onDownloadFail()");
                        }
                    });
                } catch (Exception e) {
                    // A failure to start the download is logged and the screen carries on without
                    // the ticket.
                    AppLogger.logError(TAG, "downloadRR2TicketIcon error = " + e.toString());
                }
            }
        }
    }

    /**
     * This function is called when the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        AppLogger.logDebug(TAG, "onDestroy()");
        super.onDestroy();
    }

    /**
     * This function hides the soft keyboard on IME_ACTION_NEXT when an input field is still empty.
     * @param textView the view the action came from
     * @param actionId the id of an action
     * @param keyEvent which key you action
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean rc = false;
        // Masking keeps only the action id, so extra flag bits in actionId do not stop the cases
        // from matching.
        int actionMask = actionId & EditorInfo.IME_MASK_ACTION;
        switch (actionMask) {
            case EditorInfo.IME_ACTION_DONE:
                AppLogger.logDebug(TAG, "PhoneNumber: onEditorAction(): IME_ACTION_DONE");
                break;
            case EditorInfo.IME_ACTION_NEXT:
                AppLogger.logDebug(TAG, "onEditorAction(): IME_ACTION_NEXT");
                // On Next from either field the keyboard is hidden while either field is still
                // empty; when both have text it is left open.
                InputMethodManager imm = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
                String email = storeEdit.getText().toString().trim();
                String name = pointEdit.getText().toString().trim();
                AppLogger.logDebugFormatIfEnabled(TAG, "email = %s", email);
                if (textView == storeEdit) {
                    AppLogger.logDebug(TAG, "view is Email Text");
                    if (TextUtils.isEmpty(email) || TextUtils.isEmpty(name)) {
                        imm.hideSoftInputFromWindow(storeEdit.getWindowToken(), 0);
                        break;
                    } else {
                        break;
                    }
                } else if (textView == pointEdit) {
                    AppLogger.logDebug(TAG, "view is Name Text");
                    if (TextUtils.isEmpty(email) || TextUtils.isEmpty(name)) {
                        imm.hideSoftInputFromWindow(pointEdit.getWindowToken(), 0);
                        break;
                    } else {
                        break;
                    }
                }
                break;
            default:
                // do nothing
        }
        // Always false, so the action is never consumed and the default IME handling still runs.
        return rc;
    }

    /**
     * This function is used to do the refresh view
     */
    @Override
    public void onResume() {
        AppLogger.logInfo(TAG, "onResume()");
        super.onResume();
        // In fake mode recentItems is emptied on every resume.
        if(SharedPrefManager.getInstance().loadIsFakeMode()){
            recentItems.clear();
        }

        // Redraws the ticket on each return to the screen, such as after the crop screen opened
        // from the ticket closes.
        if (isFirstStore || isFirstStoreSeries) {
            showRR2Ticket();
        }
    }

    /**
     * This function registers the switchboard listener when the activity starts.
     */
    @Override
    protected void onStart() {
        AppLogger.logDebug(TAG, "onStart()");
        // Registering here and unregistering in onStop keeps the switchboard listener active only
        // while the activity is started.
        SwitchboardManager switchboard = SwitchboardManager.getInstance(this);
        switchboard.registerOnSwitchboardListener(this);

        super.onStart();
    }

    /**
     * This function unregisters the switchboard listener when the activity stops.
     */
    @Override
    protected void onStop() {
        AppLogger.logDebug(TAG, "onStop()");
        SwitchboardManager switchboard = SwitchboardManager.getInstance(this);
        switchboard.unregisterOnSwitchboardListener(this);

        super.onStop();
    }

    /**
     * This function is used to let the user to confirm the dialog
     * @param tag the dialog tag.
     * @param extra the extra value passed with the confirmation.
     */
    @Override
    public void onClickConfirmButton(String tag, String extra) {
        final String UPDATE_TAG = "update_store_fail_dialog";
        final String DELETE_TAG = "delete_store_confirm_dialog";
        final String DELETE_FAIL_TAG = "delete_store_fail_dialog";
        AppLogger.logDebugFormat(TAG, "onClickConfirmButton(): tag = %s", tag);
        // Update-fail and delete-fail tags close the screen; the delete-confirm tag sends the
        // delete request.
        switch (tag){
            case UPDATE_TAG:
                hideDialog();
                finish();
                break;
            case DELETE_FAIL_TAG:
                hideDialog();
                finish();
                break;
            case DELETE_TAG:
                hideDialog();

                // The store is sent as a one-element array. On success the same object is removed
                // from SharedPrefManager before finishing.
                if (storeItem != null) {
                    R2MelreZaStore store = new R2MelreZaStore();
                    store.id = storeItem.id;
                    store.uuid = storeItem.uuid;
                    store.login_id = storeItem.login_id;
                    store.store = storeItem.store;
                    store.type = storeItem.type;
                    store.store_couts = storeItem.store_couts;

                    R2MelreZaStore[] arrayOfStores = { store };
                    RubyCloudApi.getInstance()
                            .deleteR2MelreZaStore(arrayOfStores, new bramevio.trueme.cloud.ruby.Callback.DefaultCallback<DeleteStoreResponse>() {
                                @Override
                                public void onSucceeded(DeleteStoreResponse deleteStoreResponse) {
                                    AppLogger.logDebug(TAG, "deleteR2MelreZaStore: onSucceeded()");
                                    AppLogger.logDebugIfEnabled(TAG, "deleteR2MelreZaStore res = " + new Gson().toJson(deleteStoreResponse));
                                    SharedPrefManager.getInstance().deleteMelreZaStore(store);
                                    finish();
                                }

                                @Override
                                public void onFailed(RestfulError error) {
                                    AppLogger.logError(TAG,"deleteR2MelreZaStore: onFailed()");
                                    String droidCostomErrorMsg = "";
                                    if (error != null) {
                                        String soucreMsg = error.getMessage();

                                        if (!TextUtils.isEmpty(soucreMsg)) {
                                            // "no rows in result set" gets the store-not-found
                                            // text. Other or empty messages get the generic text
                                            // with the error code, and a null error shows "error
                                            // msg not found".
                                            if (soucreMsg.contains("no rows in result set")) {
                                                droidCostomErrorMsg = getString(R.string.dialog_message_d2_wallet_delete_store_fail_by_store_name_not_exist);
                                            } else {
                                                droidCostomErrorMsg = "";
                                            }
                                        }
                                    } else {
                                        showDialog(getDeleteFailFragment(getApplicationContext(), "error msg not found"));
                                        return;
                                    }

                                    if (TextUtils.isEmpty(droidCostomErrorMsg)) {
                                        droidCostomErrorMsg =  getString(R.string.dialog_message_d2_wallet_delete_store_fail, String.valueOf(error.getErrorCode()));
                                    }
                                    showDialog(getDeleteFailFragment(getApplicationContext(), droidCostomErrorMsg));
                                    return;
                                }

                            });
                }
                break;
            default:
                // Tags this screen does not handle are passed on to BasePinCodeActivity's handler.
                super.onClickConfirmButton(tag, extra);
                break;
        }
    }

    /**
     * Not used; required by {@link TextWatcher}.
     * @param s the text before the change
     * @param start the start of the changed range
     * @param count the number of characters to be replaced
     * @param after the length of the new text
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Not used; required by {@link TextWatcher}.
     * @param s the text after the change
     * @param start the start of the changed range
     * @param before the length of the replaced text
     * @param count the number of new characters
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * This MessageHandler class extends {@link Handler} to handle UI state messages.
     */
    private static class MessageHandler extends Handler {
        /**
         * Holds the activity weakly, so queued messages do not keep a destroyed activity
         * reachable.
         */
        private WeakReference activityRef;

        MessageHandler(MelreZaCUDPaymentStoreActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MelreZaCUDPaymentStoreActivity activity = (MelreZaCUDPaymentStoreActivity)activityRef.get();
            if ((activity == null) || (msg == null)) {
                AppLogger.logWarn(TAG, "MsgHandler: activity or msg is null");
                return;
            }
            // Messages that arrive after finish() are dropped, so updateUI never touches a closing
            // screen.
            if (activity.isFinishing()) {
                AppLogger.logWarnFormat(TAG, "MsgHandler: activity is finishing, msg = %d", msg.what);
                return;
            }
            AppLogger.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);
            switch (msg.what) {
                case EVENT_UI_UPDATE:
                    activity.updateUI();
                    break;
                // Quit goes through updateUI's QUIT_STATE_5 case, which finishes the activity.
                case EVENT_QUIT: {
                    activity.uiState = QUIT_STATE_5;
                    activity.updateUI();
                    break;
                }
                case EVENT_QUERY_PERSON_CLOUD:
                {
                    activity.uiState = QUERY_STATE_6;
                    // The error code defaults to 0 when no Integer is attached. getFailFragment
                    // then shows it as "0".
                    activity.errorCode = 0;
                    if (msg.obj != null) {
                        activity.errorCode = ((Integer)msg.obj);
                    }
                    activity.updateUI();
                    break;
                }
                default:
                    // do nothing
            }
        }
    }

}

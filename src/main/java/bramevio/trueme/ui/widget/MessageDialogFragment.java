/*
 * Shows a message dialog whose title, description, text field, confirm and cancel buttons, loading
 * spinner and BNS panel are each switched on or filled in from the argument bundle in
 * onViewCreated. Clicks and view teardown go to a DialogListener, always with the dialog tag, so
 * the host must call setListener for any callback to arrive. With the BNS panel on, the dialog tag
 * is read as a JSON CreditItem. Two cloud calls, one for the stored comment and one for EtherScan
 * status, then decide whether the confirm button is enabled. updateActionButton sets whether that
 * button opens the comment or fetches an EtherScan redirect.
 */
package bramevio.trueme.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.pager.BaseDialogFragment;
import app.util.DebugLog;
import app.util.WalletUtils;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.BnsExtra;
import bramevio.trueme.cloud.ruby.model.EtherScanStatusRedirectResp;
import bramevio.trueme.cloud.ruby.model.GetEtherScanStatusResp;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetStoreTxCommentResp;
import bramevio.trueme.database.model.CreditItem;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.ui.rr2.RR2BulletinFullPostActivity;

import com.fiziico.r2.R;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

public class MessageDialogFragment extends BaseDialogFragment implements TextView.OnEditorActionListener {
    private static final String TAG = DebugLog.getTagPrefix() + MessageDialogFragment.class.getSimpleName();

    /**
     * Every callback gets the dialog tag, so one listener can tell several dialogs apart; the
     * two-argument confirm variant is used only when the text field is enabled.
     */
    public interface DialogListener {
        void onClickConfirmButton(String dialogTag);

        void onClickConfirmButton(String dialogTag, String inputText);

        void onCancelButton(String dialogTag);

        void onCancelDialog(String dialogTag);
    }

    /** The same listener, under the name some screens implement. */
    public interface OnDialogListener extends DialogListener {
    }

    /**
     * May stay null; every call site checks it before use, so with no listener clicks do nothing.
     */
    private DialogListener listener;
    /**
     * Empty unless the "dialog_tag" argument is set; in BNS mode it carries JSON, not a plain
     * label.
     */
    private String dialogTag = "";
    private TextView titleText;
    private TextView descriptionText;
    private TextView bnsText;
    private EditText editText;
    private Button confirmButton;
    private Button cancelButton;
    private ProgressBar loadingBar;
    private RelativeLayout container;
    private TextInputLayout editTextLayout;
    /**
     * The support flags are read from the arguments in onViewCreated; they default to false, so a
     * missing key hides that part of the dialog.
     */
    private boolean supportLoadingProgress = false;
    private boolean supportDescription = false;
    private boolean supportEdit = false;
    private boolean supportCancelButton = false;
    private boolean supportBnsButton = false;

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    /**
     * Hides the content with alpha 0 rather than a visibility change, so the dialog keeps its size
     * while the spinner shows. This needs onViewCreated to have assigned container and loadingBar,
     * and the loading flag to be on; otherwise it only logs a warning.
     */
    public void showLoadingProgress(boolean show) {
        if(!supportLoadingProgress) {
            DebugLog.logWarn(TAG, "showLoadingProgress(): No support loading progress");
            return;
        }
        if(show) {
            container.setAlpha(0);
            loadingBar.setVisibility(View.VISIBLE);
        } else {
            loadingBar.setVisibility(View.GONE);
            container.setAlpha(1f);
        }
    }

    //dialog
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Drops the window title bar, and setCancelable(false) stops back presses and outside taps
        // from dismissing, so closing depends on the host reacting to the callbacks.
        setStyle(STYLE_NO_TITLE, 0);
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message_dialog, container, false);
    }

    @Override
    public void onDestroyView() {
        // Runs whenever the view is torn down, including after the host dismisses in response to a
        // confirm click, so hosts get onCancelDialog for every dialog that closes.
        if(this.listener != null) {
            this.listener.onCancelDialog(this.dialogTag);
        }
        super.onDestroyView();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // identifier has the lowest byte set to the actual action.
        if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
            DebugLog.logDebug(TAG, "onEditorAction(): IME_ACTION_DONE");
            // The nested checks only log; every branch returns false, so the editor's own Done
            // handling still runs and no click is sent to the confirm button.
            if(confirmButton != null) {
                if(confirmButton.isEnabled()) {
                    if(!TextUtils.isEmpty(editText.getText().toString())) {
                        DebugLog.logDebug(TAG,"ConfirmButton: performClick");
                    } else {
                        DebugLog.logWarn(TAG,"editText is empty");
                    }
                } else {
                    DebugLog.logWarn(TAG,"ConfirmButton is disable");
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadingBar = view.findViewById(R.id.loading_bar);
        // SRC_IN keeps the spinner's shape and replaces its colour with red.
        loadingBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);

        container = view.findViewById(R.id.container);
        editTextLayout = view.findViewById(R.id.edittext_layout);
        titleText = view.findViewById(R.id.title_text);
        descriptionText = view.findViewById(R.id.description_text);
        bnsText = view.findViewById(R.id.bns_text);
        editText = view.findViewById(R.id.edittext);
        Drawable line = editText.getBackground();
        // Tints the field's background underline red in the same way.
        line.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red), PorterDuff.Mode.SRC_IN);
        editText.setOnEditorActionListener(this);
        confirmButton = view.findViewById(R.id.confirm_button);
        cancelButton = view.findViewById(R.id.cancel_button);

        // The application context is captured here because the async callbacks below resolve
        // button colours through it.
        Context context = ApplicationContextHelper.getInstance().getContext();

        Bundle bundle = getArguments();
        if(bundle != null) {
            dialogTag = bundle.getString("dialog_tag", "");
            DebugLog.logDebugFormat(TAG, "DialogTag = %s", dialogTag);

            supportLoadingProgress = bundle.getBoolean("support_loading_progress", false);
            supportDescription = bundle.getBoolean("support_description", false);
            supportEdit = bundle.getBoolean("support_edit", false);
            supportCancelButton = bundle.getBoolean("support_cancel_button", false);
            supportBnsButton = bundle.getBoolean("support_bns_button", false);
            DebugLog.logDebugFormat(TAG, "Support: loadingProgress = %b, description = %b, " +
                    "edit = %b, cancel button = %b", supportLoadingProgress, supportDescription, supportEdit, supportCancelButton);

            //loading
            showLoadingProgress(supportLoadingProgress);

            //title
            String title = bundle.getString("title_text", null);
            // A missing key gives 0, meaning no icon. The icon is applied only when a title is
            // present; the resource must be a bitmap, because it is cast to BitmapDrawable before
            // being scaled to 70×70 pixels.
            int image_id = bundle.getInt("title_text_image");
            if(title != null) {
                titleText.setText(title);
                if(image_id != 0){
                    Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(image_id)).getBitmap();
                    Drawable icon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 70, 70, true));
                    titleText.setCompoundDrawablesWithIntrinsicBounds(icon, null,null,null);
                    // The leading space separates the text from the left-hand icon.
                    titleText.setText(" " + title);
                }
            }

            int descriptionTextSize = bundle.getInt("description_text_size", 17);
            int titleTextSize = bundle.getInt("title_text_size", 23);
            // setTextSize with a plain number uses scaled-pixel units, so the defaults are 17sp
            // for the description and 23sp for the title.
            descriptionText.setTextSize(descriptionTextSize);
            titleText.setTextSize(titleTextSize);

            //description
            if(supportDescription) {
                // The description shows only when its flag is on and its text is non-empty;
                // otherwise it is GONE either way.
                String description = bundle.getString("description_text", null);
                if(!TextUtils.isEmpty(description)) {
                    descriptionText.setText(description);
                    descriptionText.setVisibility(View.VISIBLE);
                } else {
                    descriptionText.setVisibility(View.GONE);
                }
            } else {
                descriptionText.setVisibility(View.GONE);
            }

            //edit
            if(supportEdit) {
                String editText = bundle.getString("edit_text", null);
                if(!TextUtils.isEmpty(editText)) {
                    this.editText.setText(editText);
                    // Puts the cursor after any preset text; for "abc" the selection becomes index
                    // 3.
                    this.editText.setSelection(this.editText.getText().toString().length());
                }
                String editHintText = bundle.getString("edit_hint_text", null);
                if(!TextUtils.isEmpty(editHintText)) {
                    this.editText.setHint(editHintText);
                }
                editTextLayout.setVisibility(View.VISIBLE);
            } else {
                editTextLayout.setVisibility(View.GONE);
            }

            //confirm button
            String confirmButtonText = bundle.getString("confirm_button_text", null);
            if(!TextUtils.isEmpty(confirmButtonText)) {
                confirmButton.setText(confirmButtonText);
            }
            // In BNS mode updateActionButton replaces this handler, so this plain confirm callback
            // applies only outside that mode.
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) {
                        if(supportEdit) {
                            listener.onClickConfirmButton(dialogTag, editText.getText().toString());
                        } else {
                            listener.onClickConfirmButton(dialogTag);
                        }
                    }
                }
            });

            //cancel button
            if(supportCancelButton) {
                // The cancel click handler is attached only when the button is visible.
                String cancelButtonText = bundle.getString("cancel_button_text", null);
                if(!TextUtils.isEmpty(cancelButtonText)) {
                    cancelButton.setText(cancelButtonText);
                }
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(listener != null) {
                            listener.onCancelButton(dialogTag);
                        }
                    }
                });
                cancelButton.setVisibility(View.VISIBLE);
            } else {
                cancelButton.setVisibility(View.GONE);
            }

            if(supportBnsButton) {
                // In BNS mode the confirm button starts grey and disabled until a comment or the
                // chain status enables it, and the cancel button is relabelled OK.
                String bnsIndex = bundle.getString("bns_index_text", null);
                bnsText.setVisibility(View.VISIBLE);
                bnsText.setText(bnsIndex);
                confirmButton.setTextColor(context.getColor(R.color.gray1_5));
                confirmButton.setEnabled(false);
                cancelButton.setText(getString(R.string.ok));

                if (!TextUtils.isEmpty(dialogTag)) {
                    // The dialog tag must be a JSON CreditItem, and its extra field is itself a
                    // JSON BnsExtra. When extra is null Gson returns null, so an empty BnsExtra
                    // stands in and both IDs stay null.
                    CreditItem creditItem = new Gson().fromJson(dialogTag, CreditItem.class);
                    if (creditItem != null) {
                        BnsExtra bnsExtra = new Gson().fromJson(creditItem.getExtra(), BnsExtra.class);
                        if (bnsExtra == null) {
                            bnsExtra = new BnsExtra();
                        }
                        String bNSID = bnsExtra.bNSID;
                        String bNSIndex = bnsExtra.bNSIndex;

                        // Sets the button from whatever comment the parsed item already holds; the
                        // later calls below overwrite it.
                        updateActionButton(creditItem, bNSID, bNSIndex);

                        // copies for the callback, since bNSID and bNSIndex may be reassigned below
                        String storeTxBnsId = bNSID;
                        String storeTxBnsIndex = bNSIndex;
                        // Fetches the stored comment by QR code ID. On success it stores the
                        // comment, rebuilds the button with the IDs captured above, and enables
                        // the button if the comment is non-empty. On failure it only logs, leaving
                        // the button as it was.
                        RubyCloudApi.getInstance().getStoreTxComment(creditItem.getQrcodeID(), "", new Callback.DefaultCallback() {
                            @Override
                            public void onSucceeded(Object retrofitObject) {
                                handleStoreTxComment((GetStoreTxCommentResp) retrofitObject);
                            }

                            private void handleStoreTxComment(GetStoreTxCommentResp response) {
                                DebugLog.logDebug(TAG, "getStoreTxComment.onSucceeded");
                                DebugLog.logDebugIfEnabled(TAG, "getStoreTxComment = " + new Gson().toJson(response));
                                if (response != null) {
                                    creditItem.setComment(response.comment);
                                    updateActionButton(creditItem, storeTxBnsId, storeTxBnsIndex);
                                    if (!TextUtils.isEmpty(creditItem.getComment())) {
                                        confirmButton.setTextColor(context.getColor(R.color.status_bar_background_group));
                                        confirmButton.setEnabled(true);
                                    }
                                }
                            }

                            @Override
                            public void onFailed(RestfulError error) {
                                DebugLog.logDebug(TAG, "getStoreTxComment.onFailed");
                                if (error != null) {
                                    DebugLog.logError(TAG, "getStoreTxComment.onFailed: errorMessage = " + error.getMessage());
                                }
                            }
                        });

                        // This check runs right after the request is sent, so it sees only the
                        // comment parsed from the tag. If the extra had no BNS ID, the tag itself
                        // is parsed as a BnsExtra for the IDs, and then the chain status is
                        // queried.
                        if (TextUtils.isEmpty(creditItem.getComment())) {
                            if (TextUtils.isEmpty(bNSID)) {
                                BnsExtra bEx = new Gson().fromJson(dialogTag, BnsExtra.class);
                                if (bEx == null) {
                                    bEx = new BnsExtra();
                                }
                                bNSID = bEx.bNSID;
                                bNSIndex = bEx.bNSIndex;
                            }
                            updateActionButton(creditItem, bNSID, bNSIndex);
                            RubyCloudApi.getInstance().getEtherScanStatus(bNSID, new Callback.DefaultCallback() {
                                @Override
                                public void onSucceeded(Object retrofitObject) {
                                    handleEtherScanStatus((GetEtherScanStatusResp) retrofitObject);
                                }

                                private void handleEtherScanStatus(GetEtherScanStatusResp responseVoid) {
                                    DebugLog.logDebug(TAG, "getEtherScanStatus: onSucceeded()");
                                    DebugLog.logDebugIfEnabled(TAG, "getEtherScanStatus = " + new Gson().toJson(responseVoid));
                                    // Disables only when a response arrives saying the record is
                                    // not on chain and no comment has appeared yet. Anything else
                                    // enables the button, for example on_chain true, a null
                                    // response, or a comment that arrived first.
                                    if (responseVoid != null && !responseVoid.on_chain && TextUtils.isEmpty(creditItem.getComment())) {
                                        confirmButton.setTextColor(context.getColor(R.color.gray1_5));
                                        confirmButton.setEnabled(false);
                                    } else {
                                        confirmButton.setTextColor(context.getColor(R.color.status_bar_background_group));
                                        confirmButton.setEnabled(true);
                                    }
                                }

                                @Override
                                public void onFailed(RestfulError error) {
                                    DebugLog.logError(TAG, "getEtherScanStatus: onFailed()");
                                    // A comment fetched earlier keeps the button usable even when
                                    // the status call fails.
                                    if (!TextUtils.isEmpty(creditItem.getComment())) {
                                        return;
                                    }
                                    confirmButton.setTextColor(context.getColor(R.color.gray1_5));
                                    confirmButton.setEnabled(false);
                                }
                            });
                        } else {
                            // A comment already present in the tag enables the button at once; the
                            // comment request above still runs and may refresh it.
                            confirmButton.setTextColor(context.getColor(R.color.status_bar_background_group));
                            confirmButton.setEnabled(true);
                        }
                    }
                }
            }
        } else {
            DebugLog.logWarn(TAG, "arguments is null");
        }
    }

    /**
     * Replaces the confirm button's label and click handler. With a non-empty comment the button
     * opens the full-post screen; otherwise it requests an EtherScan redirect for the given IDs.
     * The IDs are captured per call, and the most recent call wins.
     */
    private void updateActionButton(CreditItem creditItem, String bNSID, String bNSIndex) {
        if (creditItem != null && !TextUtils.isEmpty(creditItem.getComment())) {
            confirmButton.setText(getString(R.string.button_comment));
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context context = ApplicationContextHelper.getInstance().getContext();
                    Intent intent = new Intent(context, RR2BulletinFullPostActivity.class);
                    // Required because the activity is started from the application context rather
                    // than from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("bulletin_full_post", creditItem.getComment());
                    // Built as the month/day-or-today text, a space, then the hour:minute of the
                    // item's creation time.
                    intent.putExtra("date_time", WalletUtils.formatMonthDayOrToday(creditItem.getCreatedAt(), context) + " " + WalletUtils.formatTimeHourMinute(creditItem.getCreatedAt()));
                    context.startActivity(intent);
                }
            });
        } else {
            confirmButton.setText(getString(R.string.button_ether_scan));
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RubyCloudApi.getInstance().getEtherScanRedirect(bNSID, bNSIndex, new Callback.DefaultCallback() {
                        @Override
                        public void onSucceeded(Object retrofitObject) {
                            handleEtherScanRedirect((EtherScanStatusRedirectResp) retrofitObject);
                        }

                        private void handleEtherScanRedirect (EtherScanStatusRedirectResp response) {
                            DebugLog.logDebug(TAG, "getEtherScanRedirect: onSucceeded()");
                            DebugLog.logDebugIfEnabled(TAG, "getEtherScanRedirect = " + new Gson().toJson(response));
                            // Opens only a non-empty URL, in whichever app handles ACTION_VIEW; a
                            // null response or a failure just logs, so the click shows nothing.
                            if (response != null &&!TextUtils.isEmpty(response.url)) {
                                Context context = ApplicationContextHelper.getInstance().getContext();
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(response.url));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        }

                        @Override
                        public void onFailed(RestfulError error) {
                            DebugLog.logError(TAG, "getEtherScanRedirect: onFailed()");
                        }
                    });
                }
            });
        }
    }
}

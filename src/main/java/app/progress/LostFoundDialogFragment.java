/*
 * Shows one modal dialog whose content switches among many numbered states: unpairing a key, cloud
 * backup and restore with a provider picker, file save requests, ticket redemption and credit
 * transfers. onCreate reads a type, a starting status and an info string from the arguments.
 * onViewCreated binds the shared widgets and passes the status to updateStatus, which calls the
 * show method for that state. Each show method rewrites the same widgets in place and attaches
 * click handlers that report through ActionListener with the current type and status and, for
 * confirms, an info string. Hosts call updateStatus again to move to another state and setProgress
 * to drive the percentage in the two progress states.
 */
package app.progress;

import static android.view.View.GONE;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.pager.BaseDialogFragment;
import app.util.DebugLog;
import app.util.WalletUtils;

import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.model.KeyDeviceManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.CreditDialogExraInfo;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.model.models.R2BoxPremiumTransferItem;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every state reuses one set of widgets, so a show method changes only what it touches. Anything
 * it leaves alone carries over from the state shown before, such as a hidden no button, a visible
 * loading text, left-aligned body text or a drawable on the title.
 */
public class LostFoundDialogFragment extends BaseDialogFragment {
    private static final String TAG = DebugLog.getTagPrefix() + "LostFoundDialogFragment";

    /**
     * Read from extra_dialog_type. Value 1 is the only type for which statuses 1, 3 and 4 fill in
     * their texts and buttons and the loading view sets its own text. The value is passed
     * unchanged to every listener call.
     */
    private int dialogType;
    /**
     * Holds the current state number: first the argument value, then each status accepted by
     * updateStatus. Click handlers read this field when pressed, not when attached, so a handler
     * left from an earlier state reports the state current at the time of the press.
     */
    private int dialogStatus;
    /**
     * Free-form value whose meaning depends on the state: a device name, the backup/restore word
     * that decides whether the picker is wired, an amount with a currency word, a JSON transfer
     * item, or a ready-made message. Statuses 29 and 47 rewrite it, and later onConfirm calls
     * receive the rewritten value.
     */
    private String dialogInfo;

    /**
     * Bound in onViewCreated and null until then, so every show method depends on updateStatus
     * running only after binding, as onViewCreated arranges.
     */
    private TextView loadingText;
    private ProgressBar loadingBar;
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * Hidden during loading by setting alpha to 0 rather than changing visibility, so it keeps its
     * space in the layout; the other show methods set alpha back to 1.
     */
    private RelativeLayout bodyContainer;
    private TextView titleText;
    private ImageView iconImage;
    private TextView bodyText;
    private Button yesButton;
    private Button noButton;
    /**
     * Set to GONE by updateStatus on every accepted state change, and never made visible in this
     * class.
     */
    private ImageView changeAccountImage;
    /**
     * Bound only in onCreateView and only when dialogInfo is backup or restore, so it stays null
     * otherwise. The picker show methods check pickerAdapter, which is created together with it,
     * before touching the list.
     */
    private ListView pickerList;


    private PickerAdapter pickerAdapter;
    /**
     * Backing data for pickerAdapter: the picker show methods append to it, and the adapter reads
     * its size and entries by position. It is never cleared in this class, so items added in one
     * picker state remain for the next.
     */
    private final List pickerItems = Collections.synchronizedList(new ArrayList());

    /**
     * Receives every button and picker event. Each handler checks it for null, so presses made
     * before setListener is called do nothing.
     */
    private ActionListener listener;

    /**
     * Row model for the provider picker. id is what getItemId returns and what the click handlers
     * branch on; iconRes is a drawable resource, or -1 for no icon.
     */
    private class PickerItem {
        private int id;
        private String title;
        private int iconRes;

        public PickerItem(int id, String title, int iconRes) {
            this.id = id;
            this.title = title;
            this.iconRes = iconRes;
        }

        public int getIconRes() {
            return this.iconRes;
        }

        public int getId() {
            return this.id;
        }

        public String getTitle() {
            return this.title;
        }

    }

    /**
     * Exposes pickerItems to the ListView and recycles rows through a ViewHolder stored as each
     * row view's tag.
     */
    private class PickerAdapter extends BaseAdapter {
        private Context mContext;

        /**
         * Keeps the context used to inflate new rows; onCreateView passes the hosting activity.
         */
        public PickerAdapter(Context context) {
            this.mContext = context;
        }

        /**
         * Reads the outer list live, so any change to pickerItems must be followed by
         * notifyDataSetChanged for the ListView to match; the picker show methods do that after
         * adding.
         */
        public int getCount() {
            return LostFoundDialogFragment.this.pickerItems.size();
        }

        public Object getItem(int position) {
            return LostFoundDialogFragment.this.pickerItems.get(position);
        }

        /**
         * Returns the item's own id rather than its position, which lets the click handlers tell
         * providers apart whatever the row order. For example, with the list [id 0, id 1],
         * position 1 gives 1.
         */
        public long getItemId(int position) {
            return (long) ((PickerItem) LostFoundDialogFragment.this.pickerItems.get(position)).getId();
        }

        /**
         * Inflates and tags a new row only when no recycled view is offered. A recycled view
         * already carries its ViewHolder, so the code after the if works for both paths.
         */
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = View.inflate(this.mContext, R.layout.fragment_backup_restore_dialog_picker_item, null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView) view.findViewById(R.id.image);
                viewHolder.label = (TextView) view.findViewById(R.id.text);
                view.setTag(viewHolder);
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            PickerItem pickerItem = (PickerItem) LostFoundDialogFragment.this.pickerItems.get(position);
            // Skips binding if the tag is missing or the list slot holds null, and returns the row
            // as it is.
            if (!(holder == null || pickerItem == null)) {
                // -1 means the item has no icon
                if (!(holder.icon == null || pickerItem.getIconRes() == -1)) {
                    holder.icon.setImageResource(pickerItem.getIconRes());
                }
                if (holder.label != null) {
                    holder.label.setText(pickerItem.getTitle());
                }
            }
            return view;
        }

        /**
         * Caches the icon and label lookups so a recycled row skips findViewById.
         */
        private class ViewHolder {
            public ImageView icon;
            public TextView label;

            private ViewHolder() {
            }

        }
    }

    /**
     * Configures the dialog frame and loads its state from the arguments. With no arguments it
     * dismisses itself, leaving type and status at 0.
     */
    @Override
    public void onCreate(Bundle bundle) {
        DebugLog.logDebug(TAG, "onCreate()");
        super.onCreate(bundle);
        // STYLE_NO_TITLE removes the title bar; passing theme 0 lets DialogFragment pick its
        // default theme for that style.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // Back presses and touches outside do not dismiss the dialog, so it closes only when code
        // dismisses it.
        setCancelable(false);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Missing keys give 0 for both ints and null for the info. A status of 0 is later
            // rejected by updateStatus, so the inflated layout then shows its defaults.
            this.dialogType = arguments.getInt("extra_dialog_type", 0);
            this.dialogStatus = arguments.getInt("extra_dialog_status", 0);
            this.dialogInfo = arguments.getString("extra_dialog_info", null);
            DebugLog.logDebugFormat(TAG, "bundle: type = %d, status = %d", Integer.valueOf(this.dialogType), Integer.valueOf(this.dialogStatus));
            return;
        }
        DebugLog.logError(TAG, "bundle is null. dismiss this dialog");
        // Unlike dismiss, this does not throw if the host's state has already been saved.
        dismissAllowingStateLoss();
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflates without attaching; the dialog framework adds the view itself.
        View inflate = layoutInflater.inflate(R.layout.fragment_lostfound_dialog, viewGroup, false);
        // The cloud picker list is only set up for backup and restore dialogs
        if (!(TextUtils.isEmpty(this.dialogInfo) || (!this.dialogInfo.equalsIgnoreCase("backup") && !this.dialogInfo.equalsIgnoreCase("restore")))) {
            // For example, dialogInfo "Restore" or "BACKUP" passes the case-insensitive check and
            // the list is wired. Null, empty or any other text leaves pickerList and pickerAdapter
            // null, which the picker show methods check for.
            FragmentActivity activity = getActivity();
            this.pickerList = (ListView) inflate.findViewById(R.id.picker_list);
            // The adapter inflates its rows with the activity as the context.
            this.pickerAdapter = new PickerAdapter(activity);
            this.pickerList.setAdapter(this.pickerAdapter);
        }
        return inflate;
    }

    public void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");
        super.onDestroy();
    }

    /**
     * Binds every widget before the first updateStatus call, because each show method writes to
     * these fields without checking for null.
     */
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.loadingText = (TextView) view.findViewById(R.id.loading_text);
        this.loadingBar = (ProgressBar) view.findViewById(R.id.loading_bar);
        this.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        this.progressText = (TextView) view.findViewById(R.id.progress_text);
        this.bodyContainer = (RelativeLayout) view.findViewById(R.id.body_container_layout);
        this.titleText = (TextView) view.findViewById(R.id.title_text);
        this.iconImage = (ImageView) view.findViewById(R.id.icon_image);
        this.bodyText = (TextView) view.findViewById(R.id.body_text);
        this.yesButton = (Button) view.findViewById(R.id.yes_text);
        this.noButton = (Button) view.findViewById(R.id.no_text);
        this.changeAccountImage = (ImageView) view.findViewById(R.id.change_account_image);
        // Shows the status from the arguments. updateStatus stores it into dialogStatus again and
        // runs the isAdded check, which passes here since the view exists.
        updateStatus(this.dialogStatus);
    }

    /**
     * Public entry for switching states. It rejects numbers out of range and calls made while the
     * fragment is detached, then stores the status and calls the matching show method. The status
     * is stored before the call, so the new handlers and setProgress see it.
     */
    public void updateStatus(int status) {
        DebugLog.logDebugFormat(TAG, "updateDialogStatus(): status = %d", Integer.valueOf(status));
        // Accepts 1 to 48. 0, the argument default, and negatives only log an error, leaving the
        // screen and dialogStatus unchanged. 48 passes the check but has no case, so it only hides
        // changeAccountImage and stores the status.
        if (status <= 0 || status > 48) {
            DebugLog.logError(TAG, "updateDialogStatus(): argument is invalid");
        } else if (!isAdded()) {
            DebugLog.logError(TAG, "isAdded is false");
        } else {
            // Hidden on every accepted change, before any show method runs.
            this.changeAccountImage.setVisibility(View.GONE);
            this.dialogStatus = status;
            switch (status) {
                case 1:
                    showRequestView();
                    return;
                case 2:
                    // Statuses 2, 24 and 31 all show the same loading view; only dialogType 1
                    // changes its text.
                    showLoadingView();
                    return;
                case 3:
                    showSuccessCompletedView();
                    return;
                case 4:
                    showUnreachedView();
                    return;
                case 5:
                    showServerConnectFailedView();
                    return;
                case 6:
                    showUnpairLastKeyConfirmView();
                    return;
                case 7:
                    showBackupRequestView();
                    return;
                case 8:
                    showBackupProgressView();
                    return;
                case 9:
                    showSuccessBackupView();
                    return;
                case 10:
                    showRestoreRequestView();
                    return;
                case 11:
                    showRestoreProgressView();
                    return;
                case 12:
                    showSuccessRestoreView();
                    return;
                case 13:
                    showCancelBackupView();
                    return;
                case 14:
                    showCancelRestoreView();
                    return;
                case 15:
                    showFailedBackupView();
                    return;
                case 16:
                    showFailedRestoreView();
                    return;
                case 17:
                    showBackupFailedView();
                    return;
                case 18:
                    showRestoreNullView();
                    return;
                case 19:
                    showRestoreFailedView();
                    return;
                case 20:
                    showNoIxFolderRestoreFailedView();
                    return;
                case 21:
                    showSpareKeyView();
                    return;
                case 22:
                    showBackupRequestInitView();
                    return;
                case 23:
                    showRestoreRequestInitView();
                    return;
                case 24:
                    showLoadingView();
                    return;
                case 25:
                    showRedeemTicketFailedView();
                    return;
                case 26:
                    showRechargeSuccessView();
                    return;
                case 27:
                    showQrcodeNetworkErrorView();
                    return;
                case 28:
                    showTransferCreditsReceivedView();
                    return;
                case 29:
                    showTransferCountsView();
                    return;
                case 30:
                    showTransferCreditsFailedView();
                    return;
                case 31:
                    showLoadingView();
                    return;
                case 32:
                    showR2DropChatView();
                    return;
                case 33:
                    showSaveFileRequestView();
                    return;
                case 34:
                    // Statuses 34 and 35 share one view; the flag selects the body text and what
                    // the yes button reports.
                    showSecureFileRequestView(true);
                    return;
                case 35:
                    showSecureFileRequestView(false);
                    return;
                case 36:
                    showRestoreDecryptFailedView();
                    return;
                case 37:
                    showAddContactSuccessView();
                    return;
                case 38:
                    showAddContactFailedView();
                    return;
                case 39:
                    showQrcodeFailedView();
                    return;
                case 40:
                    showAddUserTokenFailedView();
                    return;
                case 41:
                    showTransferPointConfirmView();
                    return;
                case 42:
                    showMelreZaChargeFailedView();
                    return;
                case 43:
                    showVipPromoteFailedView();
                    return;
                case 44:
                    showTransferReceivedView();
                    return;
                case 45:
                    showRedeemTicketSuccessView();
                    return;
                case 46:
                    showPremiumRedeemFailedView();
                    return;
                case 47:
                    showTransferCountsBalanceView();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Replaces any earlier listener. Handlers read the field at click time, so a listener set
     * after a view is shown still receives that view's presses.
     */
    public void setListener(ActionListener actionListener) {
        this.listener = actionListener;
    }

    /**
     * Meant to be called repeatedly while status 8 or 11 is showing. Calls in any other state are
     * ignored, as are calls before onViewCreated has bound progressText.
     */
    public void setProgress(int progress) {
        if (this.progressText == null) {
            return;
        }
        // Only the backup and restore progress states show a percentage
        if (this.dialogStatus == 8 || this.dialogStatus == 11) {
            // For example, progress 40 sets the bar to 40 and formats the integer 40 into the
            // lostfound_progress_text string.
            this.progressBar.setProgress(progress);
            this.progressText.setText(getString(R.string.lostfound_progress_text, Integer.valueOf(progress)));
        }
    }

    /**
     * Status 1 asks to confirm unpairing the device named in dialogInfo. Text and buttons are set
     * only for dialogType 1; for other types this just hides the loading widgets and restores the
     * body's alpha.
     */
    private void showRequestView() {
        DebugLog.logDebug(TAG, "updateRequestView()");
        // Read before the type check; the activated key device's name is compared with dialogInfo
        // below to choose the message.
        String name = KeyDeviceManager.getInstance(getContext()).getActivatedKeyDevice().name;
        this.loadingText.setVisibility(GONE);
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        if (this.dialogType == 1) {
            if (this.dialogInfo != null) {
                // When dialogInfo is present, the title string is formatted with it; otherwise the
                // unformatted title string is used.
                this.titleText.setText(getString(R.string.lostfound_unpaired_soul_title, this.dialogInfo));
            } else {
                this.titleText.setText(getString(R.string.lostfound_unpaired_soul_title));
            }
            this.iconImage.setVisibility(GONE);
            // For example, dialogInfo "Key A" with an activated device named "Key A" selects the
            // last-key message. A different name, or a null dialogInfo, selects the general
            // message.
            if (this.dialogInfo != null && this.dialogInfo.equals(name)) {
                this.bodyText.setText(getString(R.string.lostfound_unpaired_last_r2_key_message));
            } else {
                this.bodyText.setText(getString(R.string.lostfound_unpaired_soul_message));
            }
            // When the body reports more than two lines it is left-aligned. Nothing in this class
            // sets gravity back, so later states keep the left alignment.
            if (this.bodyText.getLineCount() > 2) {
                this.bodyText.setGravity(Gravity.LEFT);
            }
            this.yesButton.setText(getString(R.string.button_confirm));
            this.yesButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    if (LostFoundDialogFragment.this.listener != null) {
                        // Passes dialogInfo, the same value compared against the device name
                        // above.
                        LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                    }
                }
            });
            this.noButton.setVisibility(View.VISIBLE);
            this.noButton.setText(getString(R.string.lostfound_no));
            this.noButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (LostFoundDialogFragment.this.listener != null) {
                        // Cancel reports only type and status, with no info string.
                        LostFoundDialogFragment.this.listener.onCancel(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus);
                    }
                }
            });
        }

    }

    /**
     * Status 10 lists two restore providers above a single button that reports onCancel. It stops
     * early when the activity is gone or finishing, and again after adding the items if no adapter
     * exists.
     */
    private void showRestoreRequestView() {
        DebugLog.logDebug(TAG, "updateRequestRestoreView()");
        this.loadingText.setVisibility(GONE);
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        this.titleText.setText(getString(R.string.dialog_title_google_restore_contact_only));
        this.iconImage.setVisibility(GONE);
        this.bodyText.setText(getString(R.string.dialog_message_restore_contact_only));
        Activity activity = getActivity();
        // The title and body are already set, so an early return here skips only the picker and
        // the button setup.
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "activity is null or finishing");
            return;
        }
        // The click handler branches on ids 0 and 1; the order in the list affects only the
        // display.
        PickerItem driveItem = new PickerItem(0, getString(R.string.action_sync_to_cloud_google_drive), R.drawable.googleg_standard_color_18);
        PickerItem s3Item = new PickerItem(1, getString(R.string.action_sync_to_cloud_s3), R.drawable.cloud_icon_1);
        this.pickerItems.add(driveItem);
        this.pickerItems.add(s3Item);
        // pickerAdapter exists only when dialogInfo is backup or restore. For any other info the
        // items are added but never shown, and the item click and button setup below is skipped.
        if (this.pickerAdapter == null) {
            DebugLog.logWarn(TAG, "mPickerAdapter is null");
            return;
        }
        this.pickerAdapter.notifyDataSetChanged();
        // Attached after the data change. Each picker show method attaches its own listener,
        // replacing the previous one.
        this.pickerList.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
                // Uses the adapter's id, not the row position: id 1 routes to onConfirm with
                // "restore_S3", and id 0 to onPick with request code 1006.
                int id = (int) adapterView.getAdapter().getItemId(position);
                DebugLog.logDebugFormat(LostFoundDialogFragment.TAG, "onItemClick(): index = %d", Integer.valueOf(id));
                if (LostFoundDialogFragment.this.listener != null) {
                    if (id == 1) {
                        LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, "restore_S3");
                    } else {
                        LostFoundDialogFragment.this.listener.onPick(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, 1006);
                    }
                }
            }
        });
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        // The only button set up here carries the no label and reports onCancel. noButton is not
        // touched and keeps the visibility left by the previous state.
        this.yesButton.setText(getString(R.string.lostfound_no));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onCancel(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus);
                }
            }
        });
        this.changeAccountImage.setVisibility(View.GONE);

    }

    /**
     * Status 23 is the same restore prompt as status 10 but adds only provider id 1, so a pick
     * ends in onConfirm with "restore_S3" unless the shared list still holds an id 0 item from an
     * earlier picker state.
     */
    private void showRestoreRequestInitView() {
        DebugLog.logDebug(TAG, "updateRequestRestoreInitView()");
        this.loadingText.setVisibility(GONE);
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        this.titleText.setText(getString(R.string.dialog_title_google_restore_contact_only));
        this.iconImage.setVisibility(GONE);
        this.bodyText.setText(getString(R.string.dialog_message_restore_contact_only));
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "activity is null or finishing");
            return;
        }
        // A single item with id 1; the onPick branch below is reached only through an id 0 item
        // left in pickerItems.
        PickerItem s3Item = new PickerItem(1, getString(R.string.action_sync_to_cloud_s3), R.drawable.cloud_icon_1);
        this.pickerItems.add(s3Item);
        if (this.pickerAdapter == null) {
            DebugLog.logWarn(TAG, "mPickerAdapter is null");
            return;
        }
        this.pickerAdapter.notifyDataSetChanged();
        this.pickerList.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
                int id = (int) adapterView.getAdapter().getItemId(position);
                DebugLog.logDebugFormat(LostFoundDialogFragment.TAG, "onItemClick(): index = %d", Integer.valueOf(id));
                if (LostFoundDialogFragment.this.listener != null) {
                    if (id == 1) {
                        LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, "restore_S3");
                    } else {
                        LostFoundDialogFragment.this.listener.onPick(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, 1006);
                    }
                }
            }
        });
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        // Unlike status 10, changeAccountImage is not hidden again here, but updateStatus has
        // already hidden it.
        this.yesButton.setText(getString(R.string.lostfound_no));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onCancel(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus);
                }
            }
        });

    }

    /**
     * Status 7 is the backup prompt matching status 10: id 1 reports onConfirm with "backup_S3"
     * and id 0 reports onPick with request code 1005. Unlike the restore version, it also forces
     * the yes button visible.
     */
    private void showBackupRequestView() {
        DebugLog.logDebug(TAG, "updateRequestBackupView()");
        this.loadingText.setVisibility(GONE);
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        this.titleText.setText(getString(R.string.dialog_title_google_backup_contact_only));
        this.iconImage.setVisibility(GONE);
        this.bodyText.setText(getString(R.string.dialog_message_backup_contact_only));
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "activity is null or finishing");
            return;
        }
        PickerItem driveItem = new PickerItem(0, getString(R.string.action_sync_to_cloud_google_drive), R.drawable.googleg_standard_color_18);
        PickerItem s3Item = new PickerItem(1, getString(R.string.action_sync_to_cloud_s3), R.drawable.cloud_icon_1);
        this.pickerItems.add(driveItem);
        this.pickerItems.add(s3Item);
        // The same rule as the restore prompt: without an adapter, the items stay in the list but
        // the click listener and button are never set up.
        if (this.pickerAdapter == null) {
            DebugLog.logWarn(TAG, "mPickerAdapter is null");
            return;
        }
        this.pickerAdapter.notifyDataSetChanged();
        this.pickerList.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
                int id = (int) adapterView.getAdapter().getItemId(position);
                DebugLog.logDebugFormat(LostFoundDialogFragment.TAG, "onItemClick(): index = %d", Integer.valueOf(id));
                if (LostFoundDialogFragment.this.listener != null) {
                    if (id == 1) {
                        LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, "backup_S3");
                    } else {
                        // 1005 is the request code for the backup path; the restore path uses
                        // 1006, so the host can tell the two picks apart.
                        LostFoundDialogFragment.this.listener.onPick(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, 1005);
                    }
                }
            }
        });
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        // Made visible explicitly, since an earlier state may have hidden it.
        this.yesButton.setVisibility(View.VISIBLE);
        this.yesButton.setText(getString(R.string.lostfound_no));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onCancel(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus);
                }
            }
        });
        this.changeAccountImage.setVisibility(View.GONE);

    }

    /**
     * Status 22 offers backup to provider id 1 only, which reports onConfirm with "backup_S3";
     * otherwise it matches status 7.
     */
    private void showBackupRequestInitView() {
        DebugLog.logDebug(TAG, "updateRequestBackupInitView()");
        this.loadingText.setVisibility(GONE);
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        this.titleText.setText(getString(R.string.dialog_title_google_backup_contact_only));
        this.iconImage.setVisibility(GONE);
        this.bodyText.setText(getString(R.string.dialog_message_backup_contact_only));
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "activity is null or finishing");
            return;
        }
        PickerItem s3Item = new PickerItem(1, getString(R.string.action_sync_to_cloud_s3), R.drawable.cloud_icon_1);
        this.pickerItems.add(s3Item);
        if (this.pickerAdapter == null) {
            DebugLog.logWarn(TAG, "mPickerAdapter is null");
            return;
        }
        this.pickerAdapter.notifyDataSetChanged();
        this.pickerList.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
                int id = (int) adapterView.getAdapter().getItemId(position);
                DebugLog.logDebugFormat(LostFoundDialogFragment.TAG, "onItemClick(): index = %d", Integer.valueOf(id));
                if (LostFoundDialogFragment.this.listener != null) {
                    if (id == 1) {
                        // The info string is the fixed "backup_S3", not dialogInfo.
                        LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, "backup_S3");
                    } else {
                        LostFoundDialogFragment.this.listener.onPick(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, 1005);
                    }
                }
            }
        });
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        this.yesButton.setVisibility(View.VISIBLE);
        this.yesButton.setText(getString(R.string.lostfound_no));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onCancel(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus);
                }
            }
        });
    }

    /**
     * Status 6 confirms unpairing the last active key, whose name from dialogInfo fills the title.
     * It has a confirm button and a no button.
     */
    private void showUnpairLastKeyConfirmView() {
        DebugLog.logDebug(TAG, "updateRepairedView()");
        this.loadingText.setVisibility(GONE);
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        this.titleText.setText(getString(R.string.dialog_title_unpair_last_active_key_confirm, this.dialogInfo));
        this.iconImage.setVisibility(GONE);
        this.bodyText.setText(getString(R.string.dialog_message_unpair_last_active_key_confirm));
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        this.yesButton.setText(getString(R.string.lostfound_confirm));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    // Switches to the loading look before notifying the listener, without changing
                    // dialogStatus. onConfirm therefore still receives 6, and a later updateStatus
                    // call decides the next screen. With no listener set, nothing changes.
                    LostFoundDialogFragment.this.showLoadingView();
                    LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                }
            }
        });
        this.noButton.setVisibility(View.VISIBLE);
        this.noButton.setText(getString(R.string.lostfound_no));
        this.noButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onCancel(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus);
                }
            }
        });
    }

    /**
     * Used for statuses 2, 24 and 31 and for the confirm press in status 6. It shows the spinner
     * and loading text and makes the body invisible through alpha. Button handlers are not changed
     * here.
     */
    private void showLoadingView() {
        DebugLog.logDebug(TAG, "updateLoadingView()");
        this.loadingText.setVisibility(View.VISIBLE);
        this.loadingBar.setVisibility(View.VISIBLE);
        // Tints the spinner drawable with the given color int using MULTIPLY blending, each time
        // this view is shown.
        this.loadingBar.getIndeterminateDrawable().setColorFilter(-65536, PorterDuff.Mode.MULTIPLY);
        this.progressBar.setVisibility(GONE);
        this.bodyContainer.setAlpha(0.0f);
        // Only type 1 sets its own loading text; for other types loadingText keeps whatever text
        // it held.
        if (this.dialogType == 1) {
            this.loadingText.setText(getString(R.string.lostfound_unpaired_soul));
        }

    }

    /**
     * Status 5 shows a server connection failure with one confirm button that passes dialogInfo
     * back, and hides the no button.
     */
    private void showServerConnectFailedView() {
        DebugLog.logDebug(TAG, "updateErrorServerView()");
        this.loadingText.setVisibility(GONE);
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        this.titleText.setText(getString(R.string.lostfound_could_server_connect_fail_title));
        this.iconImage.setVisibility(GONE);
        this.bodyText.setText(getString(R.string.lostfound_could_server_connect_fail_message));
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        this.yesButton.setText(getString(R.string.lostfound_confirm));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                }
            }
        });
        // Hidden because this state offers no choice.
        this.noButton.setVisibility(GONE);

    }

    /**
     * Status 4 reports that the unpair could not be completed. Content is set only for dialogType
     * 1; other types just get the loading widgets hidden.
     */
    private void showUnreachedView() {
        DebugLog.logDebug(TAG, "updateErrorUnreachedView()");
        this.loadingText.setVisibility(GONE);
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        if (this.dialogType == 1) {
            this.titleText.setText(getString(R.string.lostfound_unpaired_failed_title));
            this.iconImage.setVisibility(View.VISIBLE);
            this.iconImage.setImageResource(R.drawable.img_clean_failed);
            this.bodyText.setText(getString(R.string.lostfound_unpaired_failed_message));
            if (this.bodyText.getLineCount() > 2) {
                this.bodyText.setGravity(Gravity.LEFT);
            }
            // The retry label still reports onConfirm; the host tells a retry apart by status 4.
            this.yesButton.setText(getString(R.string.lostfound_retry));
            this.yesButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    if (LostFoundDialogFragment.this.listener != null) {
                        LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                    }
                }
            });
            this.noButton.setVisibility(View.VISIBLE);
            this.noButton.setText(getString(R.string.lostfound_no));
            this.noButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    if (LostFoundDialogFragment.this.listener != null) {
                        LostFoundDialogFragment.this.listener.onCancel(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus);
                    }
                }
            });
        }

    }

    /**
     * Status 3 shows unpair success with an icon, but only for dialogType 1.
     */
    private void showSuccessCompletedView() {
        DebugLog.logDebug(TAG, "updateSuccessCompletedView()");
        this.loadingText.setVisibility(GONE);
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        if (this.dialogType == 1) {
            this.titleText.setText(getString(R.string.lostfound_unpaired_success_title));
            this.iconImage.setVisibility(View.VISIBLE);
            this.iconImage.setImageResource(R.drawable.ic_successful_small);
            this.bodyText.setText(getString(R.string.lostfound_unpaired_success_message));
            if (this.bodyText.getLineCount() > 2) {
                this.bodyText.setGravity(Gravity.LEFT);
            }
            this.yesButton.setText(getString(R.string.lostfound_confirm));
            this.yesButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    if (LostFoundDialogFragment.this.listener != null) {
                        LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                    }
                }
            });
            this.noButton.setVisibility(GONE);
        }
    }

    /**
     * Status 8 shows the progress bar with the text reset to 0 percent; setProgress updates both
     * while the status stays 8. The body text and loadingText are not touched here.
     */
    private void showBackupProgressView() {
        DebugLog.logDebug(TAG, "updateProgressBackupView()");
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(View.VISIBLE);
        this.progressText.setVisibility(View.VISIBLE);
        // Only the text is reset to 0; the bar keeps any progress value it already held.
        this.progressText.setText(getString(R.string.lostfound_progress_text, Integer.valueOf(0)));
        this.bodyContainer.setAlpha(1.0f);
        this.titleText.setText(getString(R.string.lostfound_progress_backup_title));
        this.iconImage.setVisibility(GONE);
        // The one button carries the no label but reports onConfirm with status 8. The status is
        // what sets this press apart from the confirm after a finished backup, which reports 9.
        this.yesButton.setText(getString(R.string.lostfound_no));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                }
            }
        });
        this.noButton.setVisibility(GONE);

    }

    /**
     * Status 9 hides the progress bar and text shown during status 8 and shows the backup success
     * message with one confirm button.
     */
    private void showSuccessBackupView() {
        DebugLog.logDebug(TAG, "updateSuccessBackupView()");
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.progressText.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        this.titleText.setText(getString(R.string.lostfound_success_backup_title));
        this.iconImage.setVisibility(GONE);
        this.bodyText.setText(getString(R.string.lostfound_success_backup_message));
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        this.yesButton.setText(getString(R.string.lostfound_confirm));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                }
            }
        });
        this.noButton.setVisibility(GONE);

    }

    /**
     * Status 11 is the restore counterpart of status 8: the bar and the text reset to 0 percent,
     * and setProgress updates them.
     */
    private void showRestoreProgressView() {
        DebugLog.logDebug(TAG, "updateProgressRestoreView()");
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(View.VISIBLE);
        this.progressText.setVisibility(View.VISIBLE);
        this.progressText.setText(getString(R.string.lostfound_progress_text, Integer.valueOf(0)));
        this.bodyContainer.setAlpha(1.0f);
        this.titleText.setText(getString(R.string.lostfound_progress_restore_title));
        this.iconImage.setVisibility(GONE);
        // As in status 8, the no-labeled button reports onConfirm; status 11 marks it as pressed
        // during a restore.
        this.yesButton.setText(getString(R.string.lostfound_no));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                }
            }
        });
        this.noButton.setVisibility(GONE);

    }

    /**
     * Status 12 ends the restore flow with a success message and hides the progress widgets from
     * status 11.
     */
    private void showSuccessRestoreView() {
        DebugLog.logDebug(TAG, "updateSuccessRestoreView()");
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.progressText.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        this.titleText.setText(getString(R.string.lostfound_success_restore_title));
        this.iconImage.setVisibility(GONE);
        this.bodyText.setText(getString(R.string.lostfound_success_restore_message));
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        this.yesButton.setText(getString(R.string.lostfound_confirm));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                }
            }
        });
        this.noButton.setVisibility(GONE);

    }

    /**
     * Status 13 reports that the backup was cancelled. It has one confirm button and, unlike most
     * views, writes no debug log.
     */
    private void showCancelBackupView() {
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.progressText.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        this.titleText.setText(getString(R.string.lostfound_cancel_backup_title));
        this.iconImage.setVisibility(GONE);
        this.bodyText.setText(getString(R.string.lostfound_cancel_backup_message));
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        this.yesButton.setText(getString(R.string.lostfound_confirm));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                }
            }
        });
        this.noButton.setVisibility(GONE);

    }

    /**
     * Status 14 reports that the restore was cancelled, laid out like status 13.
     */
    private void showCancelRestoreView() {
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.progressText.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        this.titleText.setText(getString(R.string.lostfound_cancel_restore_title));
        this.iconImage.setVisibility(GONE);
        this.bodyText.setText(getString(R.string.lostfound_cancel_restore_message));
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        this.yesButton.setText(getString(R.string.lostfound_confirm));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                }
            }
        });
        this.noButton.setVisibility(GONE);

    }

    /**
     * Status 15 shows a backup failure message with a single confirm button.
     */
    private void showFailedBackupView() {
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.progressText.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        this.titleText.setText(getString(R.string.lostfound_failed_backup_title));
        this.iconImage.setVisibility(GONE);
        this.bodyText.setText(getString(R.string.lostfound_failed_backup_message));
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        this.yesButton.setText(getString(R.string.lostfound_confirm));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                }
            }
        });
        this.noButton.setVisibility(GONE);
    }

    /**
     * Status 16 shows a restore failure message with a single confirm button.
     */
    private void showFailedRestoreView() {
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.progressText.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        this.titleText.setText(getString(R.string.lostfound_failed_restore_title));
        this.iconImage.setVisibility(GONE);
        this.bodyText.setText(getString(R.string.lostfound_failed_restore_message));
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        this.yesButton.setText(getString(R.string.lostfound_confirm));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                }
            }
        });
        this.noButton.setVisibility(GONE);

    }

    /**
     * Status 17 uses the account-file backup failure strings, separate from the status 15 text.
     */
    private void showBackupFailedView() {
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.progressText.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        this.titleText.setText(getString(R.string.lostfound_account_file_failed_backup_title));
        this.iconImage.setVisibility(GONE);
        this.bodyText.setText(getString(R.string.lostfound_account_file_failed_backup_message));
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        this.yesButton.setText(getString(R.string.lostfound_confirm));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                }
            }
        });
        this.noButton.setVisibility(GONE);

    }

    /**
     * Status 18 covers a restore that found no account file to restore.
     */
    private void showRestoreNullView() {
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.progressText.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        this.titleText.setText(getString(R.string.lostfound_account_file_null_restore_title));
        this.iconImage.setVisibility(GONE);
        this.bodyText.setText(getString(R.string.lostfound_account_file_null_restore_message));
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        this.yesButton.setText(getString(R.string.lostfound_confirm));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                }
            }
        });
        this.noButton.setVisibility(GONE);

    }

    /**
     * Status 19 covers an account-file restore that failed.
     */
    private void showRestoreFailedView() {
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.progressText.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        this.titleText.setText(getString(R.string.lostfound_account_file_fail_restore_title));
        this.iconImage.setVisibility(GONE);
        this.bodyText.setText(getString(R.string.lostfound_account_file_fail_restore_message));
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        this.yesButton.setText(getString(R.string.lostfound_confirm));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                }
            }
        });
        this.noButton.setVisibility(GONE);

    }

    /**
     * Status 36 reuses the status 19 failure title with a body specific to decryption.
     */
    private void showRestoreDecryptFailedView() {
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.progressText.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        this.titleText.setText(getString(R.string.lostfound_account_file_fail_restore_title));
        this.iconImage.setVisibility(GONE);
        this.bodyText.setText(getString(R.string.lostfound_account_file_restore_decrypt_failed));
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        this.yesButton.setText(getString(R.string.lostfound_confirm));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                }
            }
        });
        this.noButton.setVisibility(GONE);

    }

    /**
     * Status 20 covers a restore that failed because of the condition named in its strings, with
     * one confirm button.
     */
    private void showNoIxFolderRestoreFailedView() {
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.progressText.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        this.titleText.setText(getString(R.string.lostfound_no_ix_folder_fail_restore_title));
        this.iconImage.setVisibility(GONE);
        this.bodyText.setText(getString(R.string.lostfound_no_ix_folder_fail_restore_message));
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        this.yesButton.setText(getString(R.string.lostfound_confirm));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                }
            }
        });
        this.noButton.setVisibility(GONE);
    }

    /**
     * Status 21 formats dialogInfo into the spare-key title and offers confirm and no buttons.
     */
    private void showSpareKeyView() {
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.progressText.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        this.titleText.setText(getString(R.string.lostfound_spare_key_title, this.dialogInfo));
        this.iconImage.setVisibility(GONE);
        this.bodyText.setText(getString(R.string.lostfound_spare_key_message));
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        this.yesButton.setText(getString(R.string.lostfound_confirm));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                }
            }
        });
        this.noButton.setVisibility(View.VISIBLE);
        this.noButton.setText(getString(R.string.lostfound_no));
        this.noButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onCancel(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus);
                }
            }
        });

    }

    /**
     * Status 25 shows the recharge success title and an amount message built from dialogInfo. It
     * requires a non-null dialogInfo, since contains is called on it directly.
     */
    private void showRedeemTicketFailedView() {
        DebugLog.logDebug(TAG, "updateRechargeSuccessView()");
        this.loadingText.setVisibility(GONE);
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        // For example, "100 USDT" keeps both strings as they are. "100" takes the else branch,
        // where each "USDT" in the formatted title and body becomes "X Point".
        if (this.dialogInfo.contains("USDT")) {
            this.titleText.setText(getString(R.string.license_recharge_success_title));
            this.bodyText.setText(getString(R.string.label_text_currency_usdt_with_amount, this.dialogInfo));
        } else {
            String text = getString(R.string.license_recharge_success_title).replace("USDT", "X Point");
            this.titleText.setText(text);
            text = getString(R.string.label_text_currency_usdt_with_amount, this.dialogInfo).replace("USDT", "X Point");
            this.bodyText.setText(text);
        }
        this.iconImage.setVisibility(GONE);
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        this.yesButton.setText(getString(R.string.lostfound_confirm));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                }
            }
        });
        this.noButton.setVisibility(GONE);

    }

    /**
     * Status 26 shows the QR-code processing title and a failure message formatted with
     * dialogInfo, with one confirm button.
     */
    private void showRechargeSuccessView() {
        DebugLog.logDebug(TAG, "updateRechargeSuccessView()");
        this.loadingText.setVisibility(GONE);
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        this.titleText.setText(getString(R.string.dialog_title_process_qrcode_string));
        this.iconImage.setVisibility(GONE);
        this.bodyText.setText(getString(R.string.dialog_message_process_qrcode_string_failed, this.dialogInfo));
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        this.yesButton.setText(getString(R.string.lostfound_confirm));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                }
            }
        });
        this.noButton.setVisibility(GONE);

    }

    /**
     * Status 27 shows the QR-code processing title with a message asking the user to check the
     * network.
     */
    private void showQrcodeNetworkErrorView() {
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.progressText.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        this.titleText.setText(getString(R.string.dialog_title_process_qrcode_string));
        this.iconImage.setVisibility(GONE);
        this.bodyText.setText(getString(R.string.oobe_email_sign_up_check_network));
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        this.yesButton.setText(getString(R.string.lostfound_confirm));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                }
            }
        });
        this.noButton.setVisibility(GONE);

    }

    /**
     * Status 45 reads a transfer item from dialogInfo as JSON and chooses a title and message from
     * its type, subtype and category. Confirm passes the original JSON string back.
     */
    public void showRedeemTicketSuccessView() {
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.progressText.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        // Gson returns null for null or empty input.
        R2BoxPremiumTransferItem r2BoxPremiumTransferItem = new Gson().fromJson(this.dialogInfo, R2BoxPremiumTransferItem.class);
        if (r2BoxPremiumTransferItem == null) {
            // Returns before any text or button is set, so the previous state's content and
            // handlers stay in place.
            return;
        }
        // The first two checks call equalsIgnoreCase on r2PremiumType directly, so the parsed item
        // needs a type; only the x3 check guards against empty.
        if (r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("premium_ticket")) {
            this.titleText.setText(getString(R.string.dialog_title_confirm_redeem_r2_premiun_ticket_in_char_room));
            this.bodyText.setText(getString(R.string.dialog_message_confirm_redeem_r2_premiun_ticket_to_contact_success, Integer.valueOf(r2BoxPremiumTransferItem.r2PremiumCounts)));
        } else if (r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("promotion_ticket")) {
            this.titleText.setText(getString(R.string.dialog_title_confirm_redeem_r2_premiun_voucher_in_char_room));
            this.bodyText.setText(getString(R.string.dialog_message_confirm_redeem_r2_premiun_voucher_to_contact_success, Integer.valueOf(r2BoxPremiumTransferItem.r2PremiumCounts)));
        } else if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.r2PremiumType) && r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("x3")) {
            String title = getString(R.string.dialog_title_confirm_redeem_r2_premiun_ticket_in_char_room);
            String message = getString(R.string.dialog_message_confirm_redeem_r2_premiun_ticket_to_contact_success, Integer.valueOf(r2BoxPremiumTransferItem.r2PremiumCounts));
            if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.r2PremiumSubtype) && r2BoxPremiumTransferItem.r2PremiumSubtype.equalsIgnoreCase("month")) {
                title = getString(R.string.dialog_title_confirm_redeem_r2_premiun_ticket_in_char_room);
                message = getString(R.string.dialog_message_confirm_redeem_r2_premiun_ticket_to_contact_success, Integer.valueOf(r2BoxPremiumTransferItem.r2PremiumCounts));
            }
            if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.r2PremiumSubtype) && r2BoxPremiumTransferItem.r2PremiumSubtype.equalsIgnoreCase("week")) {
                title = getString(R.string.dialog_title_confirm_redeem_r2_premiun_voucher_in_char_room);
                message = getString(R.string.dialog_message_confirm_redeem_r2_premiun_voucher_to_contact_success, Integer.valueOf(r2BoxPremiumTransferItem.r2PremiumCounts));
            }
            // Replacements apply only where the phrase appears in the localized text. The message
            // swaps the word "Premium", and the title swaps the longer "R2 Premium".
            message = message.replace("Premium", "X3 Service");
            title = title.replace("R2 Premium", "X3 Service");
            this.titleText.setText(title);
            this.bodyText.setText(message);
        } else {
            // Any other type is shown through the generic strings, which take the type name itself
            // as a format argument.
            this.titleText.setText(getString(R.string.dialog_title_confirm_redeem_share_rr2_type2_in_char_room, r2BoxPremiumTransferItem.r2PremiumType));
            this.bodyText.setText(getString(R.string.dialog_message_confirm_redeem_share_rr2_type2_to_contact_success, Integer.valueOf(r2BoxPremiumTransferItem.r2PremiumCounts), r2BoxPremiumTransferItem.r2PremiumType));
        }
        // A non-empty category overrides whatever the type branch set, for both title and body.
        if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.r2PremiumCategory)) {
            this.titleText.setText(getString(R.string.dialog_title_confirm_redeem_commodity_ticket_in_char_room));
            this.bodyText.setText(getString(R.string.dialog_message_confirm_redeem_commodity_to_contact_success, Integer.valueOf(r2BoxPremiumTransferItem.r2PremiumCounts)));
        }
        this.iconImage.setVisibility(GONE);
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        this.yesButton.setText(getString(R.string.lostfound_confirm));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                }
            }
        });
        // The no button is hidden; its text and cancel handler are still set.
        this.noButton.setVisibility(GONE);
        this.noButton.setText(getString(R.string.lostfound_no));
        this.noButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onCancel(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus);
                }
            }
        });
    }

    /**
     * Status 46 reads the same JSON transfer item as status 45 and shows a type-specific redeem
     * failure, preferring a server error message when one is available.
     */
    public void showPremiumRedeemFailedView() {
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.progressText.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        R2BoxPremiumTransferItem r2BoxPremiumTransferItem = new Gson().fromJson(this.dialogInfo, R2BoxPremiumTransferItem.class);
        if (r2BoxPremiumTransferItem == null) {
            return;
        }
        // As in status 45, r2PremiumType is used without a null check, so the parsed item must
        // carry a type.
        boolean isPremiumTicket = r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("premium_ticket");
        // Asks RestfulError for a message for the item's error code; the flag tells it whether the
        // type is premium_ticket.
        String errorMessage = RestfulError.getR2PremiumRedeemAndShareErrMsg(getContext(), r2BoxPremiumTransferItem.errorCode, isPremiumTicket);
        if (r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("premium_ticket")) {
            this.titleText.setText(getString(R.string.dialog_title_confirm_redeem_r2_premiun_ticket_in_char_room));
            this.bodyText.setText(getString(R.string.dialog_message_confirm_redeem_r2_premiun_ticket_in_char_room_fail, Integer.valueOf(r2BoxPremiumTransferItem.r2PremiumCounts)));
        } else if (r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("promotion_ticket")) {
            this.titleText.setText(getString(R.string.dialog_title_confirm_redeem_r2_premiun_voucher_in_char_room));
            this.bodyText.setText(getString(R.string.dialog_message_confirm_redeem_r2_premiun_voucher_in_char_room_fail, Integer.valueOf(r2BoxPremiumTransferItem.r2PremiumCounts)));
        } else {
            // For types other than premium and promotion tickets, the error message is looked up
            // again through the type-specific RestfulError method, replacing the first result.
            errorMessage = RestfulError.getRR2TicketRedeemAndShareErrMsg(getContext(), r2BoxPremiumTransferItem.errorCode, r2BoxPremiumTransferItem.r2PremiumType);
            this.titleText.setText(getString(R.string.dialog_title_confirm_redeem_share_rr2_type2_in_char_room, r2BoxPremiumTransferItem.r2PremiumType));
            this.bodyText.setText(getString(R.string.dialog_message_confirm_redeem_share_rr2_type2_in_char_room_fail, r2BoxPremiumTransferItem.r2PremiumType, Integer.valueOf(r2BoxPremiumTransferItem.r2PremiumCounts)));
        }
        // The category override runs before the error-message check below, so a non-empty error
        // message wins over the category text too.
        if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.r2PremiumCategory)) {
            this.titleText.setText(getString(R.string.dialog_title_confirm_redeem_commodity_ticket_in_char_room));
            this.bodyText.setText(getString(R.string.dialog_message_confirm_redeem_commodity_ticket_in_char_room_fail, Integer.valueOf(r2BoxPremiumTransferItem.r2PremiumCounts)));
        }
        // A server error message replaces the generic failure text
        if (!TextUtils.isEmpty(errorMessage)) {
            this.bodyText.setText(errorMessage);
        }
        this.iconImage.setVisibility(GONE);
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        this.yesButton.setText(getString(R.string.lostfound_confirm));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                }
            }
        });
        this.noButton.setVisibility(GONE);
        this.noButton.setText(getString(R.string.lostfound_no));
        this.noButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onCancel(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus);
                }
            }
        });
    }

    /**
     * Status 40 shows a QR-code failure with a message formatted from dialogInfo and a single
     * confirm button.
     */
    private void showAddUserTokenFailedView() {
        DebugLog.logDebug(TAG, "updateAddUserTokenFailedView()");
        this.loadingText.setVisibility(GONE);
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        this.titleText.setText(getString(R.string.oobe_dialog_title_process_qrcode_string_failed));
        this.iconImage.setVisibility(GONE);
        this.bodyText.setText(getString(R.string.dialog_message_process_qrcode_string_failed, this.dialogInfo));
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        this.yesButton.setText(getString(R.string.lostfound_confirm));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                }
            }
        });
        this.noButton.setVisibility(GONE);

    }

    /**
     * Status 42 shows dialogInfo as the body as it is, under the QR-code transfer failure title.
     */
    private void showMelreZaChargeFailedView() {
        DebugLog.logDebug(TAG, "updateMelreZaChargeFailedView()");
        this.loadingText.setVisibility(GONE);
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        this.titleText.setText(getString(R.string.dialog_title_transfer_r2_points_by_d2_wallet_qrcode_fail));
        this.iconImage.setVisibility(GONE);
        this.bodyText.setText(this.dialogInfo);
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        this.yesButton.setText(getString(R.string.lostfound_confirm));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                }
            }
        });
        this.noButton.setVisibility(GONE);

    }

    /**
     * Status 43 shows dialogInfo as the body under the marketing QR-code failure title.
     */
    private void showVipPromoteFailedView() {
        DebugLog.logDebug(TAG, "updateVipPromoteFailedView()");
        this.loadingText.setVisibility(GONE);
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        this.titleText.setText(getString(R.string.dialog_title_marketing_qrcode_fail));
        this.iconImage.setVisibility(GONE);
        this.bodyText.setText(this.dialogInfo);
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        this.yesButton.setText(getString(R.string.lostfound_confirm));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                }
            }
        });
        this.noButton.setVisibility(GONE);

    }

    /**
     * Status 39 shows dialogInfo as the body under the add-contact failure title.
     */
    private void showQrcodeFailedView() {
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.progressText.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        this.titleText.setText(getString(R.string.add_contact_by_qrcode_failed_title));
        this.iconImage.setVisibility(GONE);
        this.bodyText.setText(this.dialogInfo);
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        this.yesButton.setText(getString(R.string.lostfound_confirm));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                }
            }
        });
        this.noButton.setVisibility(GONE);

    }

    /**
     * Status 38 uses the add-contact failure title with the unknown-user text; dialogInfo is only
     * passed back on confirm.
     */
    private void showAddContactFailedView() {
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.progressText.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        this.titleText.setText(getString(R.string.add_contact_by_qrcode_failed_title));
        this.iconImage.setVisibility(GONE);
        this.bodyText.setText(getString(R.string.unknown_user));
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        this.yesButton.setText(getString(R.string.lostfound_confirm));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                }
            }
        });
        this.noButton.setVisibility(GONE);

    }

    /**
     * Status 41 asks the user to confirm a point transfer using fixed strings, with confirm and no
     * buttons.
     */
    public void showTransferPointConfirmView() {
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.progressText.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        new CreditDialogExraInfo(this.dialogInfo);
        this.titleText.setText(getString(R.string.dialog_title_r9_supporter_confirm_transfer_point));
        this.iconImage.setVisibility(GONE);
        this.bodyText.setText(getString(R.string.dialog_message_r9_supporter_confirm_transfer_point));
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        this.yesButton.setText(getString(R.string.lostfound_confirm));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                }
            }
        });
        this.noButton.setVisibility(View.VISIBLE);
        this.noButton.setText(getString(R.string.lostfound_no));
        this.noButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onCancel(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus);
                }
            }
        });

    }

    /**
     * Status 44 reads the JSON transfer item and tells the user a transfer was received and is
     * waiting for the receiver to enroll. The parse result is used without a null check, so
     * dialogInfo must hold valid JSON.
     */
    public void showTransferReceivedView() {
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.progressText.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        R2BoxPremiumTransferItem r2BoxPremiumTransferItem = new Gson().fromJson(this.dialogInfo, R2BoxPremiumTransferItem.class);
        this.titleText.setText(getString(R.string.dialog_title_d2_box_r2_premium_transfer_received_wait_for_receiver_enroll));
        // Setting the category title first means the x3 and generic branches below can still
        // replace it. For example, an x3 item with a category ends with the X3 title and the
        // commodity body.
        if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.r2PremiumCategory)) {
            this.titleText.setText(getString(R.string.dialog_title_d2_box_commodity_transfer_received_wait_for_receiver_enroll));
        }
        this.iconImage.setVisibility(GONE);
        if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.r2PremiumType) && r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("premium_ticket")) {
            this.bodyText.setText(getString(R.string.dialog_message_d2_box_r2_premium_transfer_received_wait_for_receiver_enroll, r2BoxPremiumTransferItem.senderUsername, Integer.valueOf(r2BoxPremiumTransferItem.r2PremiumCounts)));
        } else if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.r2PremiumType) && r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("promotion_ticket")) {
            this.bodyText.setText(getString(R.string.dialog_message_d2_box_r2_premium_voucher_transfer_received_wait_for_receiver_enroll, r2BoxPremiumTransferItem.senderUsername, Integer.valueOf(r2BoxPremiumTransferItem.r2PremiumCounts)));
        } else if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.r2PremiumType) && r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("x3")) {
            // Builds both strings from the premium resources, then renames them. The title swaps
            // "R2 Premium" for "X3 Service"; the message swaps it for "Moon" when the subtype is
            // month, or "Wow" when it is week.
            String title = getString(R.string.dialog_title_d2_box_r2_premium_transfer_received_wait_for_receiver_enroll);
            String message = getString(R.string.dialog_message_d2_box_r2_premium_transfer_received_wait_for_receiver_enroll, r2BoxPremiumTransferItem.senderUsername, Integer.valueOf(r2BoxPremiumTransferItem.r2PremiumCounts));
            String shownTitle = title.replace("R2 Premium", "X3 Service");
            if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.r2PremiumSubtype) && r2BoxPremiumTransferItem.r2PremiumSubtype.equalsIgnoreCase("month")) {
                message = message.replace("R2 Premium", "Moon");
            }
            String shownMessage = (TextUtils.isEmpty(r2BoxPremiumTransferItem.r2PremiumSubtype) || !r2BoxPremiumTransferItem.r2PremiumSubtype.equalsIgnoreCase("week")) ? message : message.replace("R2 Premium", "Wow");
            this.titleText.setText(shownTitle);
            this.bodyText.setText(shownMessage);
        } else {
            this.titleText.setText(getString(R.string.dialog_title_confirm_redeem_share_rr2_type2_in_char_room, r2BoxPremiumTransferItem.r2PremiumType));
            this.bodyText.setText(getString(R.string.dialog_message_share_rr2_type2_transfer_received_wait_for_receiver_enroll, r2BoxPremiumTransferItem.senderUsername, Integer.valueOf(r2BoxPremiumTransferItem.r2PremiumCounts), r2BoxPremiumTransferItem.r2PremiumType));
        }
        // A non-empty category replaces the body set by any type branch, with the sender name and
        // count formatted in.
        if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.r2PremiumCategory)) {
            this.bodyText.setText(getString(R.string.dialog_message_d2_box_commodity_transfer_received_wait_for_receiver_enroll, r2BoxPremiumTransferItem.senderUsername, Integer.valueOf(r2BoxPremiumTransferItem.r2PremiumCounts)));
        }
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        this.yesButton.setText(getString(R.string.lostfound_confirm));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                }
            }
        });
        this.noButton.setVisibility(View.VISIBLE);
        this.noButton.setText(getString(R.string.lostfound_no));
        this.noButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onCancel(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus);
                }
            }
        });

    }

    /**
     * Status 30 shows a transfer failure whose title and body follow the currency found in
     * dialogInfo's credit.
     */
    public void showTransferCreditsFailedView() {
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.progressText.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        this.titleText.setText(getString(R.string.dialog_message_transfer_credits_title));
        // Parses dialogInfo into a credit record; the branch requires credit to be non-null.
        CreditDialogExraInfo creditDialogExraInfo = new CreditDialogExraInfo(this.dialogInfo);
        if (creditDialogExraInfo.credit.contains("USDT")) {
            this.titleText.setText(getString(R.string.dialog_message_transfer_credits_title));
            this.bodyText.setText(getString(R.string.dialog_message_fail_reason_transfer_credits_is_invalid));
        } else {
            // Without "USDT" in the credit, each "USDT" in both strings is replaced by the
            // xcoin_name string. The no button is not touched and keeps its earlier visibility.
            String text = getString(R.string.dialog_message_transfer_credits_title).replace("USDT", getString(R.string.xcoin_name));
            this.titleText.setText(text);
            text = getString(R.string.dialog_message_fail_reason_transfer_credits_is_invalid).replace("USDT", getString(R.string.xcoin_name));
            this.bodyText.setText(text);
        }
        this.iconImage.setVisibility(GONE);
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        this.yesButton.setText(getString(R.string.lostfound_confirm));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                }
            }
        });
    }

    /**
     * Status 28 shows that credits were received, with the title based on the credit's currency.
     * The body is filled only when wallet info is stored.
     */
    public void showTransferCreditsReceivedView() {
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.progressText.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        CreditDialogExraInfo creditDialogExraInfo = new CreditDialogExraInfo(this.dialogInfo);
        if (creditDialogExraInfo.credit.contains("USDT")) {
            this.titleText.setText(getString(R.string.dialog_message_transfer_credits_title));
        } else {
            String text = getString(R.string.dialog_message_transfer_credits_title).replace("USDT", getString(R.string.xcoin_name));
            this.titleText.setText(text);
        }
        this.iconImage.setVisibility(GONE);
        // Reads the stored MelreZa info through SharedPrefManager. When it is missing or parses to
        // null, the body keeps its previous text.
        if (new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class) != null) {
            if (creditDialogExraInfo.credit.contains("USDT")) {
                // For example, credit "12.5 USDT" becomes "12.5 " before being formatted with the
                // sender name. Only the local record changes; dialogInfo stays as it was.
                creditDialogExraInfo.credit = creditDialogExraInfo.credit.replace("USDT", "");
                this.titleText.setText(getString(R.string.dialog_message_transfer_credits_title));
                this.bodyText.setText(getString(R.string.dialog_message_transfer_credits_received_wait_for_receiver_enroll, creditDialogExraInfo.name, creditDialogExraInfo.credit));
            } else {
                String text = getString(R.string.dialog_message_transfer_credits_title).replace("USDT", getString(R.string.xcoin_name));
                this.titleText.setText(text);
                // In this branch the message is formatted first and any "USDT" in the result is
                // then removed.
                text = getString(R.string.dialog_message_transfer_credits_received_wait_for_receiver_enroll, creditDialogExraInfo.name, creditDialogExraInfo.credit).replace("USDT", "");
                this.bodyText.setText(text);
            }
        }
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        this.yesButton.setText(getString(R.string.lostfound_confirm));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                }
            }
        });
        this.noButton.setVisibility(View.VISIBLE);
        this.noButton.setText(getString(R.string.lostfound_no));
        this.noButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onCancel(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus);
                }
            }
        });

    }

    /**
     * Status 29 shows the amount being sent in the title and the current wallet balance in the
     * body, when wallet info is stored.
     */
    public void showTransferCountsView() {
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.progressText.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        if (hdWalletInfo != null) {
            // For example, dialogInfo "50 USDT" is rewritten in the field to "50 ". That value
            // appears in the title, and later onConfirm calls receive it.
            if (this.dialogInfo.contains("USDT")) {
                this.dialogInfo = this.dialogInfo.replace("USDT", "");
                this.titleText.setText(getString(R.string.dialog_message_transfer_credits_counts_title, this.dialogInfo));
                // The USDT path shows the D2 balance, formatted and separated through WalletUtils.
                this.bodyText.setText(getString(R.string.label_text_d2_hdwallet_send_out_balance, WalletUtils.addThousandsSeparators(WalletUtils.formatAmount("USDT", hdWalletInfo.getD2Balance()))));
            } else {
                String text = getString(R.string.dialog_message_transfer_credits_counts_title, this.dialogInfo).replace("USDT", "");
                this.titleText.setText(text);
                // The other path shows the V2 balance formatted with "X Point", then replaces
                // "USDT" in the label with the xcoin_name string.
                text = getString(R.string.label_text_d2_hdwallet_send_out_balance, WalletUtils.addThousandsSeparators(WalletUtils.formatAmount("X Point", hdWalletInfo.getV2Balance()))).replace("USDT", getString(R.string.xcoin_name));
                this.bodyText.setText(text);
            }
        }
        this.iconImage.setVisibility(GONE);
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        this.yesButton.setText(getString(R.string.lostfound_confirm));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                }
            }
        });
    }

    /**
     * Status 47 shows the balance after adding the amount in dialogInfo back to the stored wallet
     * balance. The amount must parse as a double once the currency word and commas are removed, or
     * Double.valueOf throws NumberFormatException.
     */
    public void showTransferCountsBalanceView() {
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.progressText.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        if (hdWalletInfo != null) {
            String text;
            if (this.dialogInfo.contains("USDT")) {
                this.dialogInfo = this.dialogInfo.replace("USDT", "");
                this.titleText.setText(getString(R.string.dialog_message_transfer_credits_counts_title, this.dialogInfo));
                // For example, "1,250 USDT" is stored as "1,250 " and becomes 1250.0
                // (Double.valueOf ignores the trailing space). With a D2 balance of 300 that gives
                // 1550 before formatting.
                this.bodyText.setText(getString(R.string.label_text_d2_hdwallet_send_out_balance, WalletUtils.addThousandsSeparators(WalletUtils.formatAmount("USDT", hdWalletInfo.getD2Balance() + Double.valueOf(this.dialogInfo.replace(",", "")).doubleValue()))));
            } else {
                text = getString(R.string.dialog_message_transfer_credits_counts_title, this.dialogInfo).replace("USDT", "");
                this.titleText.setText(text);
                // The X Point path removes that word from dialogInfo, so "300 X Point" becomes
                // "300 " and is added to the V2 balance.
                this.dialogInfo = this.dialogInfo.replace("X Point", "");
                text = getString(R.string.label_text_d2_hdwallet_send_out_balance, WalletUtils.addThousandsSeparators(WalletUtils.formatAmount("X Point", hdWalletInfo.getV2Balance() + Double.valueOf(this.dialogInfo.replace(",", "")).doubleValue()))).replace("USDT", getString(R.string.xcoin_name));
                this.bodyText.setText(text);
            }
        }
        this.iconImage.setVisibility(GONE);
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        this.yesButton.setText(getString(R.string.lostfound_confirm));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                }
            }
        });
    }

    /**
     * Status 32 tells the user the chat has been deleted. It sets a drawable to the left of the
     * title and forces the title visible; nothing in this class removes that drawable.
     */
    public void showR2DropChatView() {
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.progressText.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        this.titleText.setText(getString(R.string.page_title_r2_drop_chat_room));
        this.titleText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.r2_drop_chat, 0, 0, 0);
        this.titleText.setVisibility(View.VISIBLE);
        this.iconImage.setVisibility(GONE);
        this.bodyText.setText(getString(R.string.dialog_descrption_r2_drop_chat_is_deleted));
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        this.yesButton.setText(getString(R.string.lostfound_confirm));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                }
            }
        });
    }

    /**
     * Statuses 34 (true) and 35 (false) ask the user to approve storing a secure file. The false
     * case shows the expired-request text instead.
     */
    public void showSecureFileRequestView(final boolean requestValid) {
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.progressText.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        this.titleText.setText(getString(R.string.dialog_title_store_secure_file_ask_for_receiver_approve));
        this.iconImage.setVisibility(GONE);
        if (requestValid) {
            this.bodyText.setText(getString(R.string.dialog_message_store_secure_file_ask_for_receiver_approve));
        } else {
            this.bodyText.setText(getString(R.string.history_file_request_save_received_expired));
        }
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        this.yesButton.setText(getString(R.string.lostfound_confirm));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    // For an expired request both buttons report onCancel, so only a valid request
                    // can reach onConfirm.
                    if (requestValid) {
                        LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                    } else {
                        LostFoundDialogFragment.this.listener.onCancel(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus);
                    }
                }
            }
        });
        this.noButton.setVisibility(View.VISIBLE);
        this.noButton.setText(getString(R.string.lostfound_no));
        this.noButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onCancel(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus);
                }
            }
        });
    }

    /**
     * Status 33 asks about saving a file to the folder, with confirm and no buttons that report
     * back with dialogInfo or as a cancel.
     */
    public void showSaveFileRequestView() {
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.progressText.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        this.titleText.setText(getString(R.string.dialog_title_request_save_file_to_r2_folder));
        this.iconImage.setVisibility(GONE);
        this.bodyText.setText(getString(R.string.dialog_message_store_secure_file_wait_for_receiver_approve));
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        this.yesButton.setText(getString(R.string.lostfound_confirm));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                }
            }
        });
        this.noButton.setVisibility(View.VISIBLE);
        this.noButton.setText(getString(R.string.lostfound_no));
        this.noButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onCancel(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus);
                }
            }
        });
    }

    /**
     * Status 37 shows add-contact success with one confirm button.
     */
    private void showAddContactSuccessView() {
        this.loadingBar.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);
        this.progressText.setVisibility(GONE);
        this.bodyContainer.setAlpha(1.0f);
        this.titleText.setText(getString(R.string.add_contact_by_qrcode_success_title));
        this.iconImage.setVisibility(GONE);
        this.bodyText.setText(getString(R.string.add_contact_by_qrcode_success_message));
        if (this.bodyText.getLineCount() > 2) {
            this.bodyText.setGravity(Gravity.LEFT);
        }
        this.yesButton.setText(getString(R.string.lostfound_confirm));
        this.yesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (LostFoundDialogFragment.this.listener != null) {
                    LostFoundDialogFragment.this.listener.onConfirm(LostFoundDialogFragment.this.dialogType, LostFoundDialogFragment.this.dialogStatus, LostFoundDialogFragment.this.dialogInfo);
                }
            }
        });
        this.noButton.setVisibility(GONE);

    }

    /**
     * Callbacks from the dialog to its host. Every callback carries the dialog type and the status
     * current at the time of the press.
     */
    public interface ActionListener {
        /**
         * Sent by the no buttons, by the single buttons of statuses 7, 10, 22 and 23, and by
         * either button of an expired secure-file request.
         */
        void onCancel(int dialogType, int dialogStatus);

        /**
         * info is usually dialogInfo, possibly rewritten by statuses 29 and 47, or the fixed
         * "backup_S3"/"restore_S3" when provider id 1 is picked.
         */
        void onConfirm(int dialogType, int dialogStatus, String info);

        /**
         * Sent when provider id 0 is picked, with request code 1005 for backup and 1006 for
         * restore.
         */
        void onPick(int dialogType, int dialogStatus, int requestCode);
    }
}

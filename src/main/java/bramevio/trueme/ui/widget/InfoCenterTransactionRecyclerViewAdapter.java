/*
 * Renders the info center list from D2BoxContent entries and opens a detail dialog when a row is
 * tapped. The constructor registers three binders that each claim entries by item type (3 divider,
 * 1 transaction, 2 auth) and fill their own row layout. Transaction and auth rows decode their
 * JSON fields with Gson to build labels, colours and status icons. Auth rows can also call
 * getAuth52Request through RubyCloudApi, then either broadcast an "infoCenter" intent or start
 * LandingPageActivity with the decoded 2FA message. The adapter keeps one dialog in the
 * dialogFragment field, shared by showDialog, dismissDialog and the dialog listener, so at most
 * one detail dialog is tracked at a time.
 */
package bramevio.trueme.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import adapter.BaseRecyclerAdapter;
import recycler.ItemBinder;
import recycler.ItemViewHolder;
import app.contact.CurrentActivityTracker;
import util.AppLogger;
import util.FileUtils;

import bramevio.trueme.cloud.ruby.Authenication.ConfirmResponse;
import bramevio.trueme.cloud.ruby.Authenication.Voip2faMessage;
import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.BnsExtra;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxAuth52RequestResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxTransactionResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2BoxAuth52List;
import bramevio.trueme.database.model.R2BoxAuthItem;
import bramevio.trueme.database.model.R2BoxTransactionItem;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.D2BoxContent;
import bramevio.trueme.ui.main.LandingPageActivity;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for the info center list: dividers, transaction items and auth items.
 * Clicking an item shows a BNS dialog with its details.
 */
public class InfoCenterTransactionRecyclerViewAdapter extends BaseRecyclerAdapter {
    private static final String TAG = AppLogger.getTagPrefix() + "InfoCenterTransactionRecyclerViewAdapter";

    /**
     * The one detail dialog this adapter tracks; showDialog sets it, and dismissDialog dismisses
     * it and resets it to null.
     */
    private GenericDialogFragment dialogFragment = null;

    /**
     * Every listener callback ends in dismissDialog, so cancelling, the cancel button and the
     * confirm button all close the tracked dialog the same way and clear the field.
     */
    private GenericDialogFragment.DialogListener bnsDialogListener = new GenericDialogFragment.DialogListener() {

        @Override
        public void onCancelDialog(String tag) {
            dismissDialog();
        }

        @Override
        public void onClickConfirmButton(String bnsId, String bnsIndex) {
            // The two-argument variant ignores the index and hands off to the one-argument
            // handler, so both confirm paths behave identically.
            onClickConfirmButton(bnsId);
        }

        @Override
        public void onClickConfirmButton(String bnsId) {
            AppLogger.logDebug(TAG, "mBnsDialogListener: onClickConfirmButton()");
            dismissDialog();
        }

        @Override
        public void onCancelButton(String tag) {
            dismissDialog();
        }
    };

    /**
     * Binder order is divider, transaction, auth. Each binder's isForViewType casts the item to
     * D2BoxContent, so every list entry must be a D2BoxContent.
     */
    public InfoCenterTransactionRecyclerViewAdapter(Context context) {
        super(context);

        // divider
        addItemBinder(new DividerDelegate());

        addItemBinder(new TransactionItemDelegate(context));

        addItemBinder(new AuthItemDelegate(context));
    }

    /**
     * Claims entries whose item type is 3 and inflates a plain divider line; binding leaves the
     * view as inflated.
     */
    public class DividerDelegate implements ItemBinder {

        @Override
        public int getLayoutId() {
            return R.layout.list_item_line_divider;
        }

        @Override
        public boolean isForViewType(Object item, int position) {
            return isDividerItem((D2BoxContent)item, position);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, Object item, int position) {
            bindDivider(holder, (D2BoxContent)item, position);
        }


        /**
         * Has no data to bind, since the divider layout carries no item-specific content.
         */
        public void bindDivider(ItemViewHolder holder, D2BoxContent item, int position) {
        }

        public boolean isDividerItem(D2BoxContent item, int position) {
            return (item.getItemType() == 3);
        }
    }

    /**
     * Claims entries whose item type is 1 and fills the transaction row from the entry's
     * R2BoxTransactionItem, using the context for colours and strings.
     */
    public class TransactionItemDelegate implements ItemBinder {

        private Context context = null;

        public TransactionItemDelegate(Context context) {
            this.context = context;
        }

        @Override
        public int getLayoutId() {
            return R.layout.tab_fragment_r2_box_transaction_list_item;
        }

        @Override
        public boolean isForViewType(Object item, int position) {
            return isTransactionItem((D2BoxContent)item, position);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, Object item, int position) {
            bindTransactionItem(holder, (D2BoxContent)item, position);
        }

        /**
         * Reads the current user's sign-up contact, decodes the item's JSON item list and uses
         * only its first entry for the name, amount and category texts. Rows with no transaction
         * item, no decodable items or a null first item return before anything is set.
         */
        public void bindTransactionItem(ItemViewHolder holder, D2BoxContent item, int position) {


            SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance();

            ContactShortcut iShortCut = sharedPrefManager.loadSignUpContact();

            // Starting colour. The branches below may overwrite it, and the final value is applied
            // to all four text views.
            int color = context.getResources().getColor(R.color.gray1_5);

            R2BoxTransactionItem i = item.r2BoxTransactionItem;
            if(null == i) {
                return;
            }

            AppLogger.logDebugIfEnabled("InfoCenterTransactionRecyclerViewAdapter(), LogDelegate", "position = " + position + " item = " + new Gson().toJson(item.r2BoxTransactionItem));

            // getItems() holds a JSON array. Gson returns null for null or empty JSON input, which
            // is why null is checked together with a zero length.
            GetR2BoxTransactionResp.List.Item[] items  = new Gson().fromJson(i.getItems(), GetR2BoxTransactionResp.List.Item[].class);
            if(null == items || items.length == 0) {
                return;
            }
            if(null == items[0]) {
                return;
            }

            // The sender's address is checked first, then the receiver's, before falling through
            // to the last branch. The current user's address is compared only when the sender
            // address is valid.
            if(FileUtils.isValidEmail(i.getSenderEMail())) {
                if(iShortCut.getEmail().equalsIgnoreCase(i.getSenderEMail())) {
                    color = context.getResources().getColor(R.color.yellow_color);
                } else {
                    color = context.getResources().getColor(R.color.yellow_color);
                }
            } else if(FileUtils.isValidEmail(i.getReceiverEMail())) {
                color = context.getResources().getColor(R.color.yellow_color);
            } else {
                color = context.getResources().getColor(R.color.yellow_color);
            }

            // Status is matched case-insensitively; it is read without a null check, so it must be
            // non-null here.
            if(i.getStatus().equalsIgnoreCase("returned") || i.getStatus().equalsIgnoreCase("rejected")) {
                color = context.getResources().getColor(R.color.yellow_color);
            }

            // Each recognised type string is checked separately and case-insensitively; a type
            // matching none of them keeps the colour chosen above.
            if(!TextUtils.isEmpty(i.getType())) {

                if(i.getType().equalsIgnoreCase("r9console-ix-admin")) {
                    color = context.getResources().getColor(R.color.yellow_color);
                }
                if(i.getType().equalsIgnoreCase("upgrade")) {
                    color = context.getResources().getColor(R.color.yellow_color);
                }
                if(i.getType().equalsIgnoreCase("cash-buy")) {
                    color = context.getResources().getColor(R.color.yellow_color);
                }
                if(i.getType().equalsIgnoreCase("scratch-card")) {
                    color = context.getResources().getColor(R.color.yellow_color);
                }
                if(i.getType().equalsIgnoreCase("reward")) {
                    color = context.getResources().getColor(R.color.yellow_color);
                }
            }

            if(!TextUtils.isEmpty(i.getTransactionType())) {
                if(i.getTransactionType().equalsIgnoreCase("USDT")) {
                    color = context.getResources().getColor(R.color.yellow_color);
                }
            }

            // The colour is set on every bind so a recycled row never keeps another item's colour.
            holder.setTextColor(R.id.contact_name, color);
            holder.setTextColor(R.id.logSubtype, color);
            holder.setTextColor(R.id.logCredits, color);
            holder.setTextColor(R.id.logCreatedTime, color);

            // The R2BoxTransactionItem static helpers combine the first decoded entry with the
            // stored item to build the name, amount and category texts.
            holder.setText(R.id.contact_name, R2BoxTransactionItem.getUIContactName(items[0], i, context));
            holder.setText(R.id.logCredits, R2BoxTransactionItem.getUICounts(items[0], i, context));
            holder.setText(R.id.logSubtype, R2BoxTransactionItem.getUICategory(items[0], i, context));
            // getUpdatedAt() is multiplied by 1000 as a long before formatting, giving
            // milliseconds for the date and time-of-day formatters, which are joined by a space.
            holder.setText(R.id.logCreatedTime, FileUtils.formatDateYearMonthDay(i.getUpdatedAt() * 1000L)
                    + " " + FileUtils.formatTimeOfDay(i.getUpdatedAt() * 1000L));

            // The listener captures this item, so tapping the text area builds a new transaction
            // dialog each time. A null dialog result is logged by showDialog and nothing is shown.
            holder.setOnClickListener(R.id.textContainer, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(createTransactionDialogFragment(context, i));
                }
            });

        }

        public boolean isTransactionItem(D2BoxContent item, int position) {
            return (item.getItemType() == 1);
        }
    }

    /**
     * Claims entries whose item type is 2 and fills the auth row. It also wires the status icons,
     * each of which can call the server with the item's status and uuid.
     */
    public class AuthItemDelegate implements ItemBinder {
        private Context context;

        public AuthItemDelegate(Context context) {
            this.context = context;
        }

        @Override
        public int getLayoutId() {
            return R.layout.tab_fragment_r2_box_auth_list_item;
        }

        @Override
        public boolean isForViewType(Object item, int position) {
            return isAuthItem((D2BoxContent) item, position);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, Object item, int position) {
            bindAuthItem(holder, (D2BoxContent) item, position);
        }

        /**
         * The service type drives both colour and label. Colour uses substring matches, while the
         * label switch below uses exact matches. For example, "approve-6" contains "approve" and
         * is coloured purple, but it matches no label case and shows its raw service type.
         */
        public void bindAuthItem(ItemViewHolder holder, D2BoxContent item, int position) {
            SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance();
            ContactShortcut iShortCut = sharedPrefManager.loadSignUpContact();

            // Rows without an auth item or a service type return early, before any text, icon or
            // listener is set.
            R2BoxAuthItem i = item.r2BoxAuthItem;
            if(null == i) {
                return;
            }

            if(TextUtils.isEmpty(i.getServiceType())) {
                return;
            }

            // Only the approve branch gives the approve and reject icons a background. The x3
            // branch leaves backgrounds as they were.
            if (i.getServiceType().contains("approve")) {
                holder.setTextColor(R.id.contact_name, context.getColor(R.color.purple_color_light));
                holder.setTextColor(R.id.logSubtype, context.getColor(R.color.purple_color_light));
                holder.setBackgroundResource(R.id.status_approve, R.drawable.button_white_square_8);
                holder.setBackgroundResource(R.id.status_reject, R.drawable.button_white_square_8);
            } else if (i.getServiceType().contains("x3 support") ||
                    i.getServiceType().contains("x3 secret tuple") ||
                    i.getServiceType().contains("x3 decrypt content key") ||
                    i.getServiceType().contains("x3 batch download")) {
                holder.setTextColor(R.id.contact_name, context.getColor(R.color.purple_color_light));
                holder.setTextColor(R.id.logSubtype, context.getColor(R.color.purple_color_light));
            } else {
                // -1 is 0xFFFFFFFF, opaque white. Background resource 0 removes any background a
                // recycled row had on the two icons.
                holder.setTextColor(R.id.contact_name, -1);
                holder.setTextColor(R.id.logSubtype, -1);
                holder.setBackgroundResource(R.id.status_approve, 0);
                holder.setBackgroundResource(R.id.status_reject, 0);
            }

            // show only the status icon matching the item's status
            switch (i.getStatus()) {
                case ">":
                    holder.setVisible(R.id.status_go_forward, true);
                    holder.setVisible(R.id.status_reject, false);
                    holder.setVisible(R.id.status_approve, false);
                    holder.setVisible(R.id.status_qrcode, false);
                    break;
                case "e":
                case "x":
                    holder.setVisible(R.id.status_go_forward, false);
                    holder.setVisible(R.id.status_reject, true);
                    holder.setVisible(R.id.status_approve, false);
                    holder.setVisible(R.id.status_qrcode, false);
                    break;
                case "v":
                    holder.setVisible(R.id.status_go_forward, false);
                    holder.setVisible(R.id.status_reject, false);
                    holder.setVisible(R.id.status_approve, true);
                    holder.setVisible(R.id.status_qrcode, false);
                    break;
                case "qr":
                    holder.setVisible(R.id.status_go_forward, false);
                    holder.setVisible(R.id.status_reject, false);
                    holder.setVisible(R.id.status_approve, false);
                    holder.setVisible(R.id.status_qrcode, true);
                    break;
                default:
                    holder.setVisible(R.id.status_go_forward, false);
                    holder.setVisible(R.id.status_reject, false);
                    holder.setVisible(R.id.status_approve, false);
                    holder.setVisible(R.id.status_qrcode, false);
                    break;
            }

            // The extra JSON may be empty or null; Gson then returns null, and an empty BnsExtra
            // is used so field reads below do not dereference null.
            BnsExtra bnsExtra  = new Gson().fromJson(i.getExtra(), BnsExtra.class);
            if(null == bnsExtra) {
                bnsExtra = new BnsExtra();
            }

            // An exact-match switch, unlike the substring checks above. approve-1 to approve-5 map
            // to fixed string resources, and any unlisted type falls to default and shows the
            // service type as is.
            switch (i.getServiceType()) {
                case "approve-1":
                    holder.setText(R.id.contact_name, context.getString(R.string.label_text_approve_one));
                    break;
                case "approve-2":
                    holder.setText(R.id.contact_name, context.getString(R.string.label_text_approve_two));
                    break;
                case "approve-3":
                    holder.setText(R.id.contact_name, context.getString(R.string.label_text_approve_three));
                    break;
                case "approve-4":
                    holder.setText(R.id.contact_name, context.getString(R.string.label_text_approve_four));
                    break;
                case "approve-5":
                    holder.setText(R.id.contact_name, context.getString(R.string.label_text_approve_five));
                    break;
                case "x3 support":
                case "x3 secret tuple":
                case "x3 batch download":
                case "x3 decrypt content key":
                    // A type name in the extra takes priority. Otherwise the label depends on
                    // whether the 2FA caller and receiver differ, compared without case: different
                    // gives the "download two" label and equal gives the "download one" label.
                    if(!TextUtils.isEmpty(bnsExtra.x3_type_name)) {
                        holder.setText(R.id.contact_name, bnsExtra.x3_type_name);
                    } else {
                        if(!bnsExtra.x3_2fa_caller.equalsIgnoreCase(bnsExtra.x3_2fa_receiver)) {
                            holder.setText(R.id.contact_name, context.getString(R.string.label_text_info_center_x3_file_download_two));
                        } else {
                            holder.setText(R.id.contact_name, context.getString(R.string.label_text_info_center_x3_file_download_one));
                        }
                    }
                    // Applied after the choice above, so an extra whose own service_type is "x3
                    // batch download" always ends with the "download two" label, even over
                    // x3_type_name.
                    if(!TextUtils.isEmpty(bnsExtra.service_type)
                       && bnsExtra.service_type.equalsIgnoreCase("x3 batch download")) {
                        holder.setText(R.id.contact_name, context.getString(R.string.label_text_info_center_x3_file_download_two));
                    }
                    break;
                default:
                    holder.setText(R.id.contact_name, i.getServiceType());
            }

            // The row's subtitle is the creation time, scaled to milliseconds, while the dialog
            // shows the updated time.
            holder.setText(R.id.logSubtype, FileUtils.formatDateTime(i.getCreatedAt() * 1000L));

            holder.setOnClickListener(R.id.textContainer, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(createAuthDialogFragment(context, i));
                }
            });

            // The QR code button gets a listener only when the item has extra data. Otherwise the
            // listener is cleared, so a recycled view does not keep the previous item's listener.
            if(!TextUtils.isEmpty(i.getExtra())) {
                holder.setOnClickListener(R.id.status_qrcode, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLogger.logDebug(TAG, "status_qrcode");
                        AppLogger.logDebugIfEnabled(TAG, "status_qrcode: extra = " + i.getExtra());

                        // Sends the item's current status and uuid. The callback reads the item
                        // fields captured at bind time, not whatever the row shows at response
                        // time.
                        RubyCloudApi.getInstance().getAuth52Request(i.getStatus(), i.getUuid(), new Callback.DefaultCallback<GetR2BoxAuth52RequestResp>() {
                            @Override
                            public void onSucceeded(GetR2BoxAuth52RequestResp res) {
                                AppLogger.logDebug(TAG, "getAuth52Request: onSucceeded()");
                                AppLogger.logDebugIfEnabled(TAG, "getAuth52Request: res = " + new Gson().toJson(res));

                                // A null response or empty status does nothing. A status other
                                // than ">" first broadcasts "infoCenter", then still tries to open
                                // the landing page below.
                                if(null != res && !TextUtils.isEmpty(res.status)) {
                                    if(!">".equalsIgnoreCase(res.status)) {
                                        Intent intent = new Intent("infoCenter");
                                        context.sendBroadcast(intent);
                                    }

                                    // Only the JSONObject constructor declares JSONException; the
                                    // parsed object is not read afterwards, so the try block
                                    // exists for that call.
                                    try {
                                        final String res_json = new Gson().toJson(res);
                                        JSONObject jsonObj = new JSONObject(res_json);
                                        // The landing page opens only when the payload decodes to
                                        // a Voip2faMessage; a null message ends the click without
                                        // further action.
                                        Voip2faMessage msg = Voip2faMessage.fromGsonStringToObj(res.payload);
                                        if (msg != null) {
                                            AppLogger.logDebug(TAG, "getAuth52Request: 2FA+");
                                            AppLogger.logDebug(TAG, "getAuth52Request: 2FA: getApprover = " + msg.getApprover());
                                            AppLogger.logDebug(TAG, "getAuth52Request: 2FA: getServiceType = " + msg.getServiceType());
                                            AppLogger.logDebug(TAG, "getAuth52Request: 2FA: getExpiredAt = " + msg.getExpiredAt());
                                            AppLogger.logDebug(TAG, "getAuth52Request: 2FA: getClientAccount = " + msg.getClientAccount());

                                            // The application context is used for the launch,
                                            // which is why FLAG_ACTIVITY_NEW_TASK is set before
                                            // startActivity.
                                            Context context = ApplicationContextHelper.getInstance().getContext();
                                            Intent myIntent = new Intent(context, LandingPageActivity.class);

                                            ConfirmResponse confirmResponse = new ConfirmResponse(msg);

                                            myIntent.putExtra("landing_page_state", 0);
                                            myIntent.putExtra("service_name", confirmResponse.getServiceName());
                                            myIntent.putExtra("confirm_response",
                                                    confirmResponse.confirmResponceToJsonString());

                                            // The response status, ms_option and, if present, the
                                            // QR code extra serialized to JSON travel with the
                                            // intent. requestAuthStatus sends the same extras
                                            // except the QR code.
                                            myIntent.putExtra("landing_page_status", res.status);
                                            myIntent.putExtra("landing_page_ms_option", res.ms_option);

                                            if(null != res.extra) {
                                                myIntent.putExtra("landing_page_qrcode", new Gson().toJson(res.extra.qrcode));
                                            }

                                            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            context.startActivity(myIntent);
                                        }

                                    } catch (JSONException e) {
                                        // A parse failure is only printed, so neither the landing
                                        // page nor any dialog appears.
                                        e.printStackTrace();
                                    }
                                }
                            } // onSucceeded()

                            @Override
                            public void onFailed(RestfulError error) {
                                // Failures are logged only; the row and the stored item stay
                                // unchanged.
                                AppLogger.logError(TAG, "getAuth52Request: onFailed()");
                            }
                        });
                    }
                });
            } else {
                holder.setOnClickListener(R.id.status_qrcode, (View.OnClickListener) null);
            }
            // The three status icons need a uuid for the request. Without one, all three listeners
            // are cleared so a recycled row cannot send another item's uuid.
            if(!TextUtils.isEmpty(i.getUuid())) {

                holder.setOnClickListener(R.id.status_go_forward, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLogger.logDebug(TAG, "status_go_forward");
                        requestAuthStatus(i);
                    }
                });
                // Reject and approve call the server only for service types containing "approve";
                // for other types the tap is just logged. Go-forward calls it for any type.
                holder.setOnClickListener(R.id.status_reject, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLogger.logDebug(TAG, "status_reject");
                        if(i.getServiceType().contains("approve")) {
                            requestAuthStatus(i);
                        }
                    }
                });
                holder.setOnClickListener(R.id.status_approve, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLogger.logDebug(TAG, "status_approve");
                        if(i.getServiceType().contains("approve")) {
                            requestAuthStatus(i);
                        }
                    }
                });
            } else {
                holder.setOnClickListener(R.id.status_go_forward, (View.OnClickListener) null);
                holder.setOnClickListener(R.id.status_reject, (View.OnClickListener) null);
                holder.setOnClickListener(R.id.status_approve, (View.OnClickListener) null);
            }
        }

        /**
         * Item type 2 marks auth entries; types 1 and 3 are claimed by the other binders.
         */
        public boolean isAuthItem(D2BoxContent item, int position) {
            return (item.getItemType() == 2);
        }
    }

    /**
     * The dialog is attached to whichever activity CurrentActivityTracker reports, and the cast
     * requires it to be a FragmentActivity. Any dialog already tracked is dismissed first, so
     * opening a second detail replaces the first.
     */
    private void showDialog(GenericDialogFragment dialogFragment) {
        AppLogger.logDebug(TAG, "showDialog()");

        FragmentActivity activity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();
        // A missing or finishing activity returns before the new dialog is stored, so the previous
        // dialog, if any, stays tracked.
        if ((null == activity) || (activity.isFinishing())) {
            AppLogger.logWarn(TAG, "activity is null or finishing");
            return;
        }

        if (null == dialogFragment) {
            AppLogger.logError(TAG, "showDialog: dialogFragment should not be null");
            return;
        }

        if (activity.isFinishing()) {
            AppLogger.logWarn(TAG, "activity is finishing");
            return;
        }

        if (this.dialogFragment != null) {
            dismissDialog();
        }

        // The field is assigned before show(), so dialog callbacks that call dismissDialog find
        // and dismiss this dialog.
        this.dialogFragment = dialogFragment;
        this.dialogFragment.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * dismissAllowingStateLoss avoids the exception a plain dismiss raises after the activity
     * state is saved. Nulling the field makes repeated calls no-ops.
     */
    private void dismissDialog() {
        if (dialogFragment != null) {
            dialogFragment.dismissAllowingStateLoss();
            dialogFragment = null;
        }
    }

    /**
     * Builds a GenericDialogFragment whose arguments carry the title, a multi-line description,
     * the BNS index and button texts. It returns null for a null context or an undecodable item
     * list.
     */
    private GenericDialogFragment createTransactionDialogFragment(Context context, R2BoxTransactionItem r2BoxTransactionItem) {
        AppLogger.logDebug(TAG, "getBNSDialogFragment()");
        // Returning null here is handled by showDialog, which logs it and shows nothing.
        if (null == context) {
            AppLogger.logError(TAG, "context should not be");
            return null;
        }

        // The shared listener is attached here, so this dialog's buttons call back into
        // dismissDialog.
        GenericDialogFragment dialogFragment = new GenericDialogFragment();
        dialogFragment.setListener(bnsDialogListener);

        Bundle args = new Bundle();

        // These flags turn on the description area, the cancel button and the BNS button in the
        // generic dialog.
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);
        args.putBoolean("support_bns_button", true);

        // Title
        args.putString("title_text", context.getString(R.string.dialog_title_bns_point_history));
        args.putInt("title_text_size", 18);
        // The raw extra JSON string itself becomes the dialog tag.
        String dialogTag = r2BoxTransactionItem.getExtra();
        args.putString("dialog_tag", dialogTag);

        BnsExtra bnsExtra  = new Gson().fromJson(r2BoxTransactionItem.getExtra(), BnsExtra.class);
        if(null == bnsExtra) {
            bnsExtra = new BnsExtra();
        }
        AppLogger.logDebugIfEnabled(TAG, "getBNSDialogFragment: bnsExtra = " + new Gson().toJson(bnsExtra));
        // The item list is decoded again here rather than reusing the row's copy. Only the first
        // entry's counts and type are read.
        GetR2BoxTransactionResp.List.Item[] items  = new Gson().fromJson(r2BoxTransactionItem.getItems(), GetR2BoxTransactionResp.List.Item[].class);
        if(null == items) {
            return null;
        }

        String from = r2BoxTransactionItem.getSenderEMail();
        String to = r2BoxTransactionItem.getReceiverEMail();
        String tradeType = r2BoxTransactionItem.getTransactionType();
        String counts = String.valueOf(items[0].counts);
        String type = items[0].type;

        SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance();
        ContactShortcut iShortCut = sharedPrefManager.loadSignUpContact();

        AppLogger.logDebugIfEnabled(TAG, "getBNSDialogFragment: item = " + new Gson().toJson(r2BoxTransactionItem));

        // A receiver equal to a fixed placeholder address is shown as the localized "non contact"
        // text instead.
        if(!TextUtils.isEmpty(to)) {
            if(to.equalsIgnoreCase("dummy_receiver@sample.example")) {
                to  = context.getString(R.string.history_item_info_bns_non_r2_contact);
            }
        }

        // For "qrcode" transactions, the transaction ID replaces the counterpart. If the current
        // user is the sender, "to" becomes the ID; otherwise "from" does. This overrides the
        // placeholder replacement above.
        if(!TextUtils.isEmpty(r2BoxTransactionItem.getTransactionType())) {
            if(r2BoxTransactionItem.getTransactionType().equalsIgnoreCase("qrcode")) {
                if(iShortCut.getEmail().equalsIgnoreCase(r2BoxTransactionItem.getSenderEMail())) {
                    from = r2BoxTransactionItem.getSenderEMail();
                    to = r2BoxTransactionItem.getTransactionID();
                } else {
                    from = r2BoxTransactionItem.getTransactionID();
                    to = r2BoxTransactionItem.getReceiverEMail();
                }
            }
        }

        String status = r2BoxTransactionItem.getStatus();

        // "cancel" counts here, unlike the row colouring, which checks only "returned" and
        // "rejected".
        boolean isReturnedOrRejectedOrCanceled = false;
        if(!TextUtils.isEmpty(status) && (
                status.equalsIgnoreCase("returned") ||
                status.equalsIgnoreCase("rejected") ||
                status.equalsIgnoreCase("cancel")
        )) {
            isReturnedOrRejectedOrCanceled = true;
        }
        String receivedFlag = "";
        // A minus sign marks outgoing amounts. For example, if the user is the sender, status is
        // "done" and counts is 5, the amount reads "-5 " plus the item type. The same user with
        // status "rejected" gets "5 " plus the type.
        if(iShortCut.getEmail().equalsIgnoreCase(r2BoxTransactionItem.getSenderEMail()) && !isReturnedOrRejectedOrCanceled) {
            receivedFlag = "-";
        }

        String categoryType = r2BoxTransactionItem.getType();

        // The string resources nest: each line's text is passed as the argument of the previous
        // resource. When the extra's tag_x3 is "true", ignoring case, the type label becomes "X3
        // Service". The BNS index resource gets an empty argument, and the index travels
        // separately as bns_index_text.
        String name = context.getString(R.string.history_item_info_transaction_type,
                            ((!TextUtils.isEmpty(bnsExtra.tag_x3) && bnsExtra.tag_x3.equalsIgnoreCase("true")) ? "X3 Service" : categoryType) + "\n" +
                            context.getString(R.string.history_item_info_local_timestamp,
                                        FileUtils.formatDateYearMonthDay(r2BoxTransactionItem.getUpdatedAt() * 1000L)
                                        + " " + FileUtils.formatTimeOfDay(r2BoxTransactionItem.getUpdatedAt() * 1000L)) + "\n" +
                            context.getString(R.string.history_item_info_from, "\n" + from) + "\n" +
                            context.getString(R.string.history_item_info_to, "\n" + to) + "\n" +
                            context.getString(R.string.history_item_info_amount, (receivedFlag + counts + " " + type)) + "\n" +
                                context.getString(R.string.history_item_info_trade_type,
                                        tradeType + "\n" +
                                        context.getString(R.string.history_item_info_bns_id,
                                                bnsExtra.bNSID + "\n" +
                                                context.getString(R.string.history_item_info_bns_index, ""))));

        args.putString("bns_index_text", bnsExtra.bNSIndex);
        args.putInt("description_text_size", 14);
        args.putString("description_text", name);
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.button_bns));

        // The dialog reads all of its content from this bundle, so every key must be put before
        // setArguments.
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    /**
     * Builds the same dialog layout for auth items. The description has from, to, an optional
     * amount and the BNS ID, and it is rebuilt with file details for the four x3 service types. It
     * returns null only for a null context.
     */
    private GenericDialogFragment createAuthDialogFragment(Context context, R2BoxAuthItem r2BoxAuthItem) {
        AppLogger.logDebug(TAG, "getBNSDialogFragment()");
        // Returning null here is handled by showDialog, which logs it and shows nothing.
        if (null == context) {
            AppLogger.logError(TAG, "context should not be");
            return null;
        }

        GenericDialogFragment dialogFragment = new GenericDialogFragment();
        dialogFragment.setListener(bnsDialogListener);

        Bundle args = new Bundle();

        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);
        args.putBoolean("support_bns_button", true);

        // Title
        args.putString("title_text", context.getString(R.string.dialog_title_bns_point_history));
        args.putInt("title_text_size", 18);
        String dialogTag = r2BoxAuthItem.getExtra();
        args.putString("dialog_tag", dialogTag);

        // A null extra decodes to null and falls back to an empty BnsExtra, so every field read
        // below sees that object's defaults.
        BnsExtra bnsExtra  = new Gson().fromJson(r2BoxAuthItem.getExtra(), BnsExtra.class);
        if(null == bnsExtra) {
            bnsExtra = new BnsExtra();
        }

        // Sender and receiver start as the dialog's from and to. In the x3 branch they are
        // replaced by the extra's caller and receiver.
        String from = r2BoxAuthItem.getSenderEMail();
        String to = r2BoxAuthItem.getReceiverEMail();

        SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance();
        ContactShortcut iShortCut = sharedPrefManager.loadSignUpContact();

        AppLogger.logDebugIfEnabled(TAG, "getBNSDialogFragment: item = " + new Gson().toJson(r2BoxAuthItem));

        // The same placeholder-receiver substitution as for transactions.
        if(!TextUtils.isEmpty(to)) {
            if(to.equalsIgnoreCase("dummy_receiver@sample.example")) {
                to  = context.getString(R.string.history_item_info_bns_non_r2_contact);
            }
        }

        // The default description shows the raw service type; the x3 branch below may replace it
        // with a type name or a localized label.
        String categoryType = r2BoxAuthItem.getServiceType();

        // the amount line is only shown when the extra carries counts
        String amountText = "";
        if(!TextUtils.isEmpty(bnsExtra.counts)) {
            amountText = context.getString(R.string.history_item_info_amount, String.valueOf(bnsExtra.counts)) + "\n";
        }

        // The description for non-x3 services. amountText already ends in a newline when present
        // and is empty otherwise, so the BNS ID line follows directly.
        String name = context.getString(R.string.history_item_info_transaction_type,
                (categoryType) + "\n" +
                context.getString(R.string.history_item_info_local_timestamp,
                FileUtils.formatDateYearMonthDay(r2BoxAuthItem.getUpdatedAt() * 1000L)
                        + " " + FileUtils.formatTimeOfDay(r2BoxAuthItem.getUpdatedAt() * 1000L)) + "\n" +
                context.getString(R.string.history_item_info_from, "\n" + from) + "\n" +
                context.getString(R.string.history_item_info_to, "\n" + to) + "\n" +
                amountText +
                context.getString(R.string.history_item_info_bns_id,
                        bnsExtra.bNSID + "\n" +
                        context.getString(R.string.history_item_info_bns_index, "")));

        // These exact, case-insensitive matches select the x3 layout, which adds the file name
        // list and size and marks the grantor line with a suffix string.
        if(!TextUtils.isEmpty(r2BoxAuthItem.getServiceType())) {
            if(r2BoxAuthItem.getServiceType().equalsIgnoreCase("x3 support") ||
               r2BoxAuthItem.getServiceType().equalsIgnoreCase("x3 secret tuple") ||
               r2BoxAuthItem.getServiceType().equalsIgnoreCase("x3 decrypt content key") ||
               r2BoxAuthItem.getServiceType().equalsIgnoreCase("x3 batch download")) {
                // The size is divided by 1024*1024 and shown with two decimals and an "MB" suffix.
                // Below 1 it switches to KB: for example, 524288 gives 0.50, so the KB form is
                // used and 524288*1024/1048576 = 512, shown as "512.00 KB".
                NumberFormat df = new DecimalFormat("0.00");
                String x3_file_size = df.format((double)(bnsExtra.x3_file_size) / (1024 * 1024)) + " " + "MB";
                if((double)(bnsExtra.x3_file_size) / (1024 * 1024) < 1) {
                    x3_file_size = df.format((double)(bnsExtra.x3_file_size * 1024) / (1024 * 1024)) + " " + "KB";
                }

                // Requester and grantor start from the extra's 2FA caller and receiver; a batch
                // list may overwrite both below.
                String requester = bnsExtra.x3_2fa_caller;
                String grantor = bnsExtra.x3_2fa_receiver;
                String fileName = bnsExtra.x3_file_name;
                // A non-empty p2p file name takes priority over x3_file_name.
                if(!TextUtils.isEmpty(bnsExtra.p2p_file_name)) {
                    fileName = bnsExtra.p2p_file_name;
                }

                // With a batch file list, the single file name is discarded and each file adds one
                // line, preferring its p2p name. Each file with an owner sets both requester and
                // grantor to that owner, so the last such file wins.
                if(null != bnsExtra.x3Batch) {
                    if(null != bnsExtra.x3Batch.fileList) {
                        fileName = "";
                        for(R2BoxAuth52List.X3Batch.FileItem fileItem : bnsExtra.x3Batch.fileList) {
                            if(!TextUtils.isEmpty(fileItem.p2pFileName)) {
                                fileName += (fileItem.p2pFileName + "\n");
                            } else {
                                fileName += (fileItem.fileName + "\n");
                            }
                            if(!TextUtils.isEmpty(fileItem.owner)) {
                                requester = fileItem.owner;
                            }
                            if(!TextUtils.isEmpty(fileItem.owner)) {
                                grantor = fileItem.owner;
                            }
                        }
                    }
                }

                // The same naming order as the row label: the service type, replaced by
                // x3_type_name when present, then the batch-download type mapped to its localized
                // label.
                categoryType = r2BoxAuthItem.getServiceType();
                if(!TextUtils.isEmpty(bnsExtra.x3_type_name)) {
                    categoryType = bnsExtra.x3_type_name;
                }

                if(categoryType.equalsIgnoreCase("x3 batch download")) {
                    categoryType = mContext.getString(R.string.label_text_info_center_x3_file_download_two);
                }

                // Replaces the default description entirely. The x3 layout adds the file name
                // header, the file lines, the size, and a suffix string after the grantor.
                name = context.getString(R.string.history_item_info_transaction_type,
                        categoryType + "\n" +
                        context.getString(R.string.history_item_info_local_timestamp,
                                FileUtils.formatDateYearMonthDay(r2BoxAuthItem.getUpdatedAt() * 1000L)
                                + " " + FileUtils.formatTimeOfDay(r2BoxAuthItem.getUpdatedAt() * 1000L)) + "\n" +
                                context.getString(R.string.label_text_info_center_x3_file_download_name) + "\n" +
                                fileName + "\n" +
                                context.getString(R.string.label_text_info_center_x3_file_download_size) + " " + x3_file_size + "\n" +
                        context.getString(R.string.history_item_info_from, "\n" + requester) + "\n" +
                        context.getString(R.string.history_item_info_to,
                                "\n" +
                                grantor + context.getString(R.string.label_text_info_center_x3_file_download_yes)) + "\n" +
                        amountText +
                        context.getString(R.string.history_item_info_bns_id,
                                bnsExtra.bNSID + "\n" +
                                context.getString(R.string.history_item_info_bns_index, "")));
            }
        }

        // Shared tail with the transaction dialog. The BNS index is passed as its own argument
        // because the description shows the index label with an empty value.
        args.putString("bns_index_text", bnsExtra.bNSIndex);
        args.putInt("description_text_size", 14);
        args.putString("description_text", name);
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.button_bns));

        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    /**
     * Sends the item's status and uuid. On success it stores any returned status on the item and
     * persists it via SwitchboardManager, then either opens the landing page or broadcasts
     * "infoCenter".
     */
    private void requestAuthStatus(R2BoxAuthItem r2BoxAuthItem) {
        RubyCloudApi.getInstance().getAuth52Request(r2BoxAuthItem.getStatus(), r2BoxAuthItem.getUuid(),
                new Callback.DefaultCallback<GetR2BoxAuth52RequestResp>() {
                    @Override
                    public void onSucceeded(GetR2BoxAuth52RequestResp res) {
                        AppLogger.logDebug(TAG, "getAuth52Request: onSucceeded()");
                        AppLogger.logDebugIfEnabled(TAG, "getAuth52Request: res = " + new Gson().toJson(res));

                        if(null != res) {
                            if(!TextUtils.isEmpty(res.status)) {
                                // The item object is mutated in place before persisting, so the
                                // same object sees the new status at its next bind.
                                r2BoxAuthItem.setStatus(res.status);

                                SwitchboardManager.getInstance().updateInfoCenterDAOItem(r2BoxAuthItem);
                            }

                            // For approve services, or a response status of ">", the landing page
                            // is launched. Any other response only broadcasts "infoCenter". An
                            // empty status counts as other for non-approve services, because ">"
                            // never equals null.
                            if(r2BoxAuthItem.getServiceType().contains("approve") || ">".equalsIgnoreCase(res.status)) {
                                try {
                                    final String res_json = new Gson().toJson(res);
                                    // As in the QR handler, only this constructor can throw
                                    // JSONException; its result is not used afterwards.
                                    JSONObject jsonObj = new JSONObject(res_json);
                                    Voip2faMessage msg = Voip2faMessage.fromGsonStringToObj(res.payload);
                                    if (msg != null) {
                                        AppLogger.logDebug(TAG, "getAuth52Request: 2FA+");
                                        AppLogger.logDebug(TAG, "getAuth52Request: 2FA: getApprover = " + msg.getApprover());
                                        AppLogger.logDebug(TAG, "getAuth52Request: 2FA: getServiceType = " + msg.getServiceType());
                                        AppLogger.logDebug(TAG, "getAuth52Request: 2FA: getExpiredAt = " + msg.getExpiredAt());
                                        AppLogger.logDebug(TAG, "getAuth52Request: 2FA: getClientAccount = " + msg.getClientAccount());

                                        Context context = ApplicationContextHelper.getInstance().getContext();
                                        Intent myIntent = new Intent(context, LandingPageActivity.class);

                                        ConfirmResponse confirmResponse = new ConfirmResponse(msg);

                                        myIntent.putExtra("landing_page_state", 0);
                                        myIntent.putExtra("service_name", confirmResponse.getServiceName());
                                        myIntent.putExtra("confirm_response",
                                                confirmResponse.confirmResponceToJsonString());

                                        myIntent.putExtra("landing_page_status", res.status);
                                        myIntent.putExtra("landing_page_ms_option", res.ms_option);

                                        // The application context is used here, so a new task is
                                        // required to start the activity. Unlike the QR path, no
                                        // QR code extra is attached.
                                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(myIntent);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // The broadcast goes through mContext rather than the application
                                // context used for the launch above.
                                Intent intent = new Intent("infoCenter");
                                mContext.sendBroadcast(intent);
                            }
                        }
                    } // onSucceeded()

                    @Override
                    public void onFailed(RestfulError error) {
                        // A failed request leaves the item's status and the stored record
                        // untouched; only an error is logged.
                        AppLogger.logError(TAG, "getAuth52Request: onFailed()");
                    }
                });
    }

}

/*
 * Binds a list of R2BoxContent tickets into rows and handles taps and long presses on them. Each
 * row takes one of three layouts: a commodity ticket when premium_type is set, a store ticket when
 * rr2_store_name is set, and otherwise a premium or X3 ticket. A tap serializes the item to JSON
 * and opens PremiumActivity. A long press can open a delete confirmation dialog; confirming it
 * either removes a store ticket from SharedPrefManager or asks RubyCloudApi to delete a commodity,
 * and both paths broadcast "premium_d2box" so listeners can reload. The outer adapter keeps at
 * most one dialog on screen through its dialogFragment field.
 */
package bramevio.trueme.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.contact.CurrentActivityTracker;
import app.files.FileManager;
import adapter.BaseRecyclerAdapter;
import recycler.ItemBinder;
import recycler.ItemViewHolder;
import app.util.DebugLog;
import app.util.WalletUtils;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.R2BoxContent;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.DeleteCommodityTicketsResp;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.ui.toolbox.d2box.PremiumActivity;

import com.fiziico.r2.R;
import com.google.gson.Gson;

public class D2BoxTicketsAdapter extends BaseRecyclerAdapter {

    private static final String logTag = DebugLog.getTagPrefix() + "D2BoxTicketsRecyclerViewAdapter";

    /**
     * Contact that each opened PremiumActivity receives as a JSON extra; it is left out when null.
     */
    private ContactShortcut shareContact;
    /**
     * Dialog currently shown by showDialog, kept so the next dialog or a listener callback can
     * dismiss it; null when none is tracked.
     */
    private MessageDialogFragment dialogFragment;

    public D2BoxTicketsAdapter(Context context,ContactShortcut shareContact, Activity activity, boolean isSwapMode,
    boolean swapTokenB) {
        super(context);
        addItemBinder(new TicketItemBinder(context,activity,isSwapMode,swapTokenB));
        this.shareContact = shareContact;
    }

    /**
     * The adapter's only item binder, so it lays out every row; the swap flags decide how a tap on
     * a non-commodity ticket launches PremiumActivity.
     */
    public class TicketItemBinder implements ItemBinder {
        private int state = 0;
        private Context context;
        private Activity activity;
        private boolean isSwapMode;
        private boolean swapTokenB;

        public TicketItemBinder(Context context, Activity activity, boolean isSwapMode, boolean swapTokenB) {
            this.context = context;
            this.activity = activity;
            this.isSwapMode = isSwapMode;
            this.swapTokenB = swapTokenB;
        }

        @Override
        public boolean isForViewType(final Object item, final int position) {
            // isAcceptable returns true for every item, so each item is cast to R2BoxContent and
            // handled here.
            return isAcceptable((R2BoxContent) item, position);
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, final Object item, final int position) {
            bindTicket(holder, (R2BoxContent) item, position);
        }

        @Override
        public int getLayoutId() {
            return R.layout.d2_box_ticket_list_item;
        }

        public boolean isAcceptable(R2BoxContent ticket, int position) {
            return true;
        }

        /**
         * Null items are skipped. Commodity items return early, before the shared tap handler at
         * the end, so swap-mode extras and the activity finish apply only to the other two
         * layouts.
         */
        public void bindTicket(ItemViewHolder holder, final R2BoxContent item, final int position) {
            if (item == null) {
                return;
            }

            // This local shadows the binder's context field: strings and resources below are read
            // through the application context, while colours and intents use the field.
            Context context = ApplicationContextHelper.getInstance().getContext();
            int whiteColor = this.context.getResources().getColor(R.color.white);

            // Both value texts are reset to white on every bind, so a recycled row never keeps a
            // colour from an earlier item.
            holder.setTextColor(R.id.ticket_value_1, whiteColor);
            holder.setTextColor(R.id.ticket_value_2, whiteColor);

            // Commodity layout: the name comes from getCommodityName and the first value joins
            // counts and sub_type, so counts 5 and sub_type "pcs" show "5 pcs".
            if (!TextUtils.isEmpty(item.premium_type)) {
                String commodityName = item.getCommodityName();
                String ticketValue1 = item.counts + " " + item.sub_type;

                holder.setText(R.id.ticket_name, commodityName);
                holder.setText(R.id.ticket_value_1, ticketValue1);
                holder.setVisible(R.id.ticket_value_2, false);

                // The small picture is a Base64 string decoded into a bitmap; without one, the
                // image view is left as it is.
                if (item.pictureUrlBitmapJson != null && !TextUtils.isEmpty(item.pictureUrlBitmapJson.small)) {
                    Bitmap bitmap = WalletUtils.decodeBase64Bitmap(item.pictureUrlBitmapJson.small);
                    holder.setImageBitmap(R.id.ticket_image, bitmap);
                }

                // Tapping a commodity opens PremiumActivity with the item and, if present, the
                // share contact, but without the swap extras.
                holder.setOnClickListener(R.id.itemContainer, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DebugLog.logDebugIfEnabled("D2BoxTicketsRecyclerViewAdapter(), LogDelegate",
                                "position = " + position + " item = " + new Gson().toJson(item));

                        Intent intent = new Intent(TicketItemBinder.this.context, PremiumActivity.class);
                        intent.putExtra("PremiumActivity.R2BoxContent", new Gson().toJson(item));
                        if (shareContact != null) {
                            intent.putExtra("PremiumActivity.R2Box.Share.Contact", new Gson().toJson(shareContact));
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        TicketItemBinder.this.context.startActivity(intent);
                    }
                });

                // Only a used-up commodity (counts of 0) gets a long-press delete; the listener
                // returns true to consume the long press.
                if (item.counts == 0) {
                    holder.setOnLongClickListener(R.id.itemContainer, new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            showDialog(createDeleteCommodityDialog(TicketItemBinder.this.context, item));
                            return true;
                        }
                    });
                }

                return;
            }

            // Shown again because the commodity layout hides it and rows are reused.
            holder.setVisible(R.id.ticket_value_2, true);

            String str_voucher_amount = "", str_month_value = "";

            // Voucher and month texts use sub_counts and counts, but only when category is set;
            // otherwise both stay empty.
            if (!TextUtils.isEmpty(item.category)) {
                str_voucher_amount = context.getString(R.string.list_item_text_d2_box_r2_premium_voucher_unit, item.sub_counts);
                str_month_value = context.getString(R.string.list_item_text_d2_box_r2_premium_month_unit, item.counts);
            }

            // Fake mode replaces both texts with zero counts; a non-empty type below still
            // overrides this.
            if (SharedPrefManager.getInstance().loadIsFakeMode()) {
                str_voucher_amount = context.getString(R.string.list_item_text_d2_box_r2_premium_voucher_unit, 0);
                str_month_value = context.getString(R.string.list_item_text_d2_box_r2_premium_month_unit, 0);
            }

            // A non-empty type wins over both earlier cases: for counts 2 and type "ppg" the first
            // value is empty and the second is "2 ppg".
            if (!TextUtils.isEmpty(item.type)) {
                str_voucher_amount = "";
                str_month_value = item.counts + " " + item.type;
            }

            String ticketName = context.getString(R.string.list_item_text_d2_box_r2_premium_product_name);
            if(item.tag_x3){
                ticketName = "X3 Service";
            }

            // The premium ticket image is set here as a default; the store and X3 cases below pick
            // which image view is actually visible.
            holder.setImageResource(R.id.ticket_image, R.drawable.r2_premium_ticket_ix);
            holder.setText(R.id.ticket_name,ticketName);
            holder.setText(R.id.ticket_value_1, str_voucher_amount);
            holder.setText(R.id.ticket_value_2, str_month_value);

            // Store-ticket layout: the store name replaces the ticket name, and only the store
            // image view stays visible.
            if (!TextUtils.isEmpty(item.rr2_store_name)) {
                holder.setText(R.id.ticket_name, item.rr2_store_name);

                holder.setVisible(R.id.ticket_image_x3, false);
                holder.setVisible(R.id.ticket_image_rr2, true);
                holder.setVisible(R.id.ticket_image, false);

                // For "ppg" tickets the image is keyed by a file path; rr2_uid "u1" with sub_type
                // "a" gives the RR2 folder path followed by "u1/ppg-a.png".
                if (!TextUtils.isEmpty(item.type) && item.type.equalsIgnoreCase("ppg")) {
                    String ticketPath = FileManager.getRr2FolderPath(context) + item.rr2_uid + "/" + item.type + "-" + item.sub_type + ".png";
                    // The cached uid-map image is tried first; on a miss the default QR code image
                    // is shown with a white SRC_ATOP tint.
                    Bitmap ppgTicketImage = SwitchboardManager.getInstance().getPPGTicketImageFromUidMap(ticketPath);
                    if (ppgTicketImage != null) {
                        holder.setImageBitmap(R.id.ticket_image_rr2, ppgTicketImage);
                        holder.setImageBitmap(R.id.ticket_image_rr2, ppgTicketImage);
                        holder.setColorFilter(
                                R.id.ticket_image_rr2,
                                context.getColor(R.color.transparent),
                                PorterDuff.Mode.SRC_ATOP
                        );
                    } else {
                        holder.setImageResource(R.id.ticket_image_rr2, R.drawable.rr2_qrcode_role);
                        holder.setImageResource(R.id.ticket_image_rr2, R.drawable.rr2_qrcode_role);
                        holder.setColorFilter(
                                R.id.ticket_image_rr2,
                                context.getColor(R.color.white),
                                PorterDuff.Mode.SRC_ATOP
                        );
                    }

                    // The shared-preferences lookup runs regardless of the first result, and if it
                    // finds an image it overrides whatever was set above and switches the filter
                    // to the transparent colour.
                    ppgTicketImage = SwitchboardManager.getInstance().getPPGTicketImageFromSharePref(ticketPath);
                    if (ppgTicketImage != null) {
                        holder.setImageBitmap(R.id.ticket_image_rr2, ppgTicketImage);
                        holder.setImageBitmap(R.id.ticket_image_rr2, ppgTicketImage);
                        holder.setColorFilter(
                                R.id.ticket_image_rr2,
                                context.getColor(R.color.transparent),
                                PorterDuff.Mode.SRC_ATOP
                        );
                    }
                } else {
                    // Non-PPG store tickets are looked up by rr2_uid alone, first in the uid map
                    // and, only on a miss, in shared preferences.
                    Bitmap rr2TicketImage = SwitchboardManager.getInstance().getRR2TicketImageFromUidMap(item.rr2_uid);
                    if (rr2TicketImage != null) {
                        holder.setImageBitmap(R.id.ticket_image_rr2, rr2TicketImage);
                        holder.setImageBitmap(R.id.ticket_image_rr2, rr2TicketImage);
                        holder.setColorFilter(
                                R.id.ticket_image_rr2,
                                context.getColor(R.color.transparent),
                                PorterDuff.Mode.SRC_ATOP
                        );
                    } else {
                        // set to default qrcode image
                        holder.setImageResource(R.id.ticket_image_rr2, R.drawable.rr2_qrcode_role);
                        holder.setImageResource(R.id.ticket_image_rr2, R.drawable.rr2_qrcode_role);
                        holder.setColorFilter(
                                R.id.ticket_image_rr2,
                                context.getColor(R.color.white),
                                PorterDuff.Mode.SRC_ATOP
                        );

                        // Checked after the default image is shown, so the QR placeholder stays
                        // only when neither source has an image.
                        rr2TicketImage = SwitchboardManager.getInstance().getRR2TicketImageFromSharePref(item.rr2_uid);
                        if (rr2TicketImage != null) {
                            holder.setImageBitmap(R.id.ticket_image_rr2, rr2TicketImage);
                            holder.setImageBitmap(R.id.ticket_image_rr2, rr2TicketImage);
                            holder.setColorFilter(
                                    R.id.ticket_image_rr2,
                                    context.getColor(R.color.transparent),
                                    PorterDuff.Mode.SRC_ATOP
                            );
                        }
                    }
                }
                // A store ticket can be deleted only when both counts and sub_counts are 0;
                // otherwise a listener that just returns true still consumes the long press, so
                // nothing happens.
                if (item.counts == 0 && item.sub_counts == 0) {
                    holder.setOnLongClickListener(R.id.itemContainer, new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            showDialog(createDeleteRr2TicketDialog(TicketItemBinder.this.context, item));
                            return true;
                        }
                    });
                } else {
                    holder.setOnLongClickListener(R.id.itemContainer, new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            return true;
                        }
                    });
                }
            } else {
                // Premium layout: only the standard ticket image is shown, unless tag_x3 switches
                // to the X3 image alone.
                holder.setVisible(R.id.ticket_image_rr2, false);
                holder.setVisible(R.id.ticket_image, true);
                holder.setVisible(R.id.ticket_image_x3, false);

                if(item.tag_x3){
                    holder.setVisible(R.id.ticket_image_x3, true);
                    holder.setVisible(R.id.ticket_image_rr2, false);
                    holder.setVisible(R.id.ticket_image, false);
                }
            }

            // Tap handler shared by the store and premium layouts; it passes the swap flags so
            // PremiumActivity can act on them.
            holder.setOnClickListener(R.id.itemContainer, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DebugLog.logDebugIfEnabled("D2BoxTicketsRecyclerViewAdapter(), LogDelegate",
                            "position = " + position + " item = " + new Gson().toJson(item));

                    Intent intent = new Intent(TicketItemBinder.this.context, PremiumActivity.class);
                    intent.putExtra("PremiumActivity.R2BoxContent", new Gson().toJson(item));
                    intent.putExtra("PremiumActivity.R2Swap", isSwapMode);
                    intent.putExtra("PremiumActivity.R2Swap.TokenB", swapTokenB);

                    if (shareContact != null) {
                        intent.putExtra("PremiumActivity.R2Box.Share.Contact", new Gson().toJson(shareContact));
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // setFlags replaces all flags, so in swap mode the intent carries only
                    // FLAG_ACTIVITY_FORWARD_RESULT and no longer has FLAG_ACTIVITY_NEW_TASK.
                    if (isSwapMode) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    }
                    TicketItemBinder.this.context.startActivity(intent);

                    // In swap mode the hosting activity closes after starting PremiumActivity.
                    if (isSwapMode) {
                        activity.finish();
                    }
                }
            });
        }
    }

    /**
     * Shows a dialog on whatever activity CurrentActivityTracker reports, cast to
     * FragmentActivity. It gives up when there is no activity, the activity is finishing, or the
     * dialog is null, which happens when a create method got a null context. Any tracked dialog is
     * dismissed first, so only one stays open.
     */
    private void showDialog(MessageDialogFragment dialog) {
        DebugLog.logDebug(logTag, "showDialog()");

        FragmentActivity activity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(logTag, "activity is null or finishing");
            return;
        }
        if (dialog == null) {
            DebugLog.logError(logTag, "showDialog: dialogFragment should not be null");
            return;
        }

        if (activity.isFinishing()) {
            DebugLog.logWarn(logTag, "activity is finishing");
            return;
        }

        if (dialogFragment != null) {
            dismissDialog();
        }

        dialogFragment = dialog;
        dialog.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * Builds the commodity delete confirmation. The item is stored as JSON under "dialog_tag" so
     * deleteListener can rebuild it on confirm, and the message joins category and type with a
     * space.
     */
    private MessageDialogFragment createDeleteCommodityDialog(Context context, R2BoxContent myRR2Content) {
        DebugLog.logDebug(logTag, "getDeleteCommodityDialogFragment()");

        if (context == null) {
            DebugLog.logError(logTag, "context should not be");
            return null;
        }

        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(deleteListener);

        Bundle bundle = new Bundle();
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", true);
        bundle.putString("dialog_tag", new Gson().toJson(myRR2Content));

        bundle.putString("title_text", context.getString(R.string.dialog_title_delete_commodity_ticket));
        bundle.putString("description_text",
                context.getString(R.string.dialog_message_delete_commodity_ticket, myRR2Content.category + " " + myRR2Content.type));
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));

        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    /**
     * Same confirmation shape as the commodity dialog, but worded for a store ticket and naming
     * rr2_store_name; it shares deleteListener, which tells the two apart by that name.
     */
    private MessageDialogFragment createDeleteRr2TicketDialog(Context context, R2BoxContent myRR2Content) {
        DebugLog.logDebug(logTag, "getDeleteRR2TicketDialogFragment()");

        if (context == null) {
            DebugLog.logError(logTag, "context should not be");
            return null;
        }

        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(deleteListener);

        Bundle bundle = new Bundle();
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", true);
        bundle.putString("dialog_tag", new Gson().toJson(myRR2Content));

        bundle.putString("title_text", context.getString(R.string.dialog_title_delete_rr2_ticket));
        bundle.putString("description_text",
                context.getString(R.string.dialog_message_delete_rr2_ticket, myRR2Content.rr2_store_name));
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));

        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    /**
     * Error dialog shown after a failed commodity delete: it has a fail icon and no cancel button,
     * and the message holds category and type plus the error code as text, such as "404" for code
     * 404.
     */
    private MessageDialogFragment createFailDialog(Context context, int e, R2BoxContent myRR2Content) {
        DebugLog.logDebug(logTag, "getFailDialogFragment()");

        if (context == null) {
            DebugLog.logError(logTag, "context should not be");
            return null;
        }

        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(failListener);

        Bundle bundle = new Bundle();
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", false);
        bundle.putString("title_text", context.getString(R.string.dialog_title_delete_commodity_ticket));
        bundle.putInt("title_text_image", R.drawable.fail_icon);
        bundle.putString("description_text",
                context.getString(R.string.dialog_message_delete_commodity_ticket_fail, myRR2Content.category + " " + myRR2Content.type, String.valueOf(e)));
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));

        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    /**
     * dismissAllowingStateLoss lets this run even after the activity saved its state; clearing the
     * field stops a later dismiss call from touching the same dialog again.
     */
    private void dismissDialog() {
        if (dialogFragment != null) {
            dialogFragment.dismissAllowingStateLoss();
            dialogFragment = null;
        }
    }


    /**
     * Handles confirm and cancel for both delete dialogs; the variant with input text forwards to
     * the single-argument confirm.
     */
    private MessageDialogFragment.DialogListener deleteListener = new MessageDialogFragment.DialogListener() {

        @Override
        public void onClickConfirmButton(String dialogTag, String inputText) {
            onClickConfirmButton(dialogTag);
        }

        @Override
        public void onClickConfirmButton(String dialogTag) {
            DebugLog.logDebug(logTag, "mDeleteTicketDialogListener: onClickConfirmButton()");

            // The dialog is closed before any delete work, so a failure dialog shown later is not
            // dismissed by this call.
            dismissDialog();

            // Rebuilds the item from the JSON stored under "dialog_tag"; a null parse result stops
            // here.
            final R2BoxContent myRR2Content = new Gson().fromJson(dialogTag, R2BoxContent.class);
            if (myRR2Content == null) {
                return;
            }
            // A store ticket is removed only from local storage by uid, type and sub_type; a
            // commodity needs the server call below.
            if (!TextUtils.isEmpty(myRR2Content.rr2_store_name)) {
                SharedPrefManager.getInstance().deleteR2BoxRR2Content(myRR2Content.rr2_uid, myRR2Content.type, myRR2Content.sub_type);
                Intent refreshIntent = new Intent("premium_d2box");
                context.sendBroadcast(refreshIntent);
            } else {
                deleteCommodityTickets(myRR2Content);
            }
        }

        @Override
        public void onCancelDialog(String myTag) {
            dismissDialog();
        }

        @Override
        public void onCancelButton(String myTag) {
            dismissDialog();
        }
    };

    /**
     * Deletes one commodity on the server by sending its commodity_list_id as a one-element array.
     */
    private void deleteCommodityTickets(final R2BoxContent myRR2Content) {
        int[] commodity_list_ids = {myRR2Content.commodity_list_id};
        RubyCloudApi.getInstance().deleteCommodityTickets(commodity_list_ids, new Callback.DefaultCallback<DeleteCommodityTicketsResp>() {
            @Override
            public void onSucceeded(final DeleteCommodityTicketsResp deleteCommodityTicketsResp) {
                DebugLog.logDebug(logTag, "deleteCommodityTickets: onSucceeded()");
                DebugLog.logDebugIfEnabled(logTag, "deleteCommodityTickets: res = " + new Gson().toJson(deleteCommodityTicketsResp));

                // The local copy is removed only when the response object is non-null, but the
                // refresh broadcast is sent either way.
                if (deleteCommodityTicketsResp != null) {
                    SharedPrefManager.getInstance().deleteR2BoxCommodity(myRR2Content.commodity_list_id);
                }
                Intent refreshIntent = new Intent("premium_d2box");
                context.sendBroadcast(refreshIntent);
            }

            @Override
            public void onFailed(final RestfulError restfulError) {
                DebugLog.logError(logTag, "deleteCommodityTickets: onFailed()");

                // The failure dialog is shown only when an error object is present; its error code
                // goes into the dialog message.
                if (restfulError != null) {
                    int error_code = restfulError.getErrorCode();
                    showDialog(createFailDialog(context, error_code, myRR2Content));
                }
            }
        });
    }

    /**
     * Every action on the failure dialog just closes it; nothing is retried.
     */
    private MessageDialogFragment.DialogListener failListener = new MessageDialogFragment.DialogListener() {
        @Override
        public void onClickConfirmButton(String myTag, String inputText) {
            onClickConfirmButton(myTag);
        }

        @Override
        public void onClickConfirmButton(String myTag) {
            DebugLog.logDebug(logTag, "mOnFailDialogListener: onClickConfirmButton()");

            dismissDialog();
        }

        @Override
        public void onCancelDialog(String myTag) {
            dismissDialog();
        }

        @Override
        public void onCancelButton(String myTag) {
            dismissDialog();
        }
    };
}

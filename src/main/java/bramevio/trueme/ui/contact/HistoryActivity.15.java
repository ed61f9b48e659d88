package bramevio.trueme.ui.contact;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.SwapV2Detail;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.RubyLogManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnHistoryActivityUpdateListener;
import bramevio.trueme.model.listeners.OnRubyLogListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.CreditTransferItem;
import bramevio.trueme.model.models.R2BoxPremiumTransferItem;
import bramevio.trueme.model.models.R2SwapNFTTransferItem;
import bramevio.trueme.model.models.WarningMsg;
import bramevio.trueme.ui.widget.BasePinCodeActivity;

import com.fiziico.r2.R;
import com.google.gson.Gson;
import app.files.FileManager;
import log.LogItemViewHolder;
import app.util.DebugLog;
import app.util.WalletUtils;
import java.util.List;

/**
 * Activity holding the history list for one contact. Through the interfaces it implements, it also
 * takes clicks, touches, history update callbacks and log events.
 */
public class HistoryActivity extends BasePinCodeActivity implements View.OnClickListener, View.OnTouchListener, OnHistoryActivityUpdateListener, OnRubyLogListener {
    /**
     * The log tag is DebugLog's prefix followed by the class name.
     */
    static final String TAG9 = DebugLog.getTagPrefix() + "HistoryActivity";
    private ContactShortcut contactShortcut;
    private Context context;
    private Activity activity;
    ListView listView;
    private HistoryAdapter adapter;
    private String contactId;
    /**
     * The lookup for file-request rows searches this list. The reference is final, so it is fixed
     * once the activity is built.
     */
    private final List logItems;
    private long timestamp;
    private String messageId;
    private String transferId;

    /**
     * List adapter for the history rows. bindLogItem fills a row's holder from one LogItem.
     */
    class HistoryAdapter extends BaseAdapter {
        Context context;
        private Handler handler;

        /**
         * Sets the row's views from the log item's subtype, its JSON payload in holder.jsonData
         * and its read status. It writes only the views each branch names, so any view not written
         * here keeps whatever the holder already showed. In this method, context means the
         * parameter and this.context means the adapter's field. getString, getDrawable and
         * getResources resolve to the enclosing activity.
         */
        final void bindLogItem(Context context, LogItemViewHolder holder, LogItem logItem) {
            String subtype = logItem.getSubtype();

            // Java's switch on a String matches by equals, so subtypes must match exactly, with
            // the same case and spacing. A null subtype throws NullPointerException before any
            // case runs.
            switch (subtype) {
                case "x3 share sent": {
                    // jsonData must hold a JSON object. Gson returns null for null or empty input,
                    // and the status read just below requires a parsed item.
                    R2SwapNFTTransferItem r2SwapNFTTransferItem = new Gson().fromJson(holder.jsonData, R2SwapNFTTransferItem.class);
                    // The item is serialized again for the log. The output shows only fields Gson
                    // mapped and, by default, leaves out null ones.
                    DebugLog.logDebugIfEnabled(TAG9, "LOG_SUB_TYPE_X3_SHARE_TRANSFER_REQUEST_SENT: r2SwapNFTTransferItem = " + new Gson().toJson(r2SwapNFTTransferItem));
                    // The badge is hidden first so that only the status 2 branch leaves it
                    // visible. A status other than 1 or 2 changes nothing beyond this.
                    holder.statusBadge.setVisibility(View.INVISIBLE);
                    if (r2SwapNFTTransferItem.status == 2) {
                        holder.statusBadge.setVisibility(View.VISIBLE);
                        // Rows with a source describe what was sent. Rows without one fall back to
                        // the coin amount, and only when a premium category is present. Otherwise
                        // only the badge is set.
                        if (r2SwapNFTTransferItem.source != null) {
                            holder.actionButton.setBackground(getDrawable(R.drawable.button_enabled_casper_yellow));
                            holder.avatarImage.setImageDrawable(getDrawable(R.drawable.s2));
                            holder.titleText.setText(getString(R.string.label_text_r2_swap));
                            holder.titleText.setBackground(null);

                            // Within this block the checks run in order and each later one
                            // overwrites the earlier ones. A non-empty rr2Uid replaces the month
                            // or week label with the item's own name and "x <counts>". For
                            // example, subtype "week", rr2Uid set, name "Gold" and counts 3 give
                            // "Gold x 3".
                            if (!TextUtils.isEmpty(r2SwapNFTTransferItem.source.r2premiumSubType)) {
                                String swapTicketName = "";
                                String swapTicketCoount = "";
                                if ("month".equalsIgnoreCase(r2SwapNFTTransferItem.source.r2premiumSubType)) {
                                    swapTicketName = getString(R.string.label_text_r2_swap_selected_ticket);
                                    swapTicketCoount = getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, r2SwapNFTTransferItem.source.counts);
                                }
                                if ("week".equalsIgnoreCase(r2SwapNFTTransferItem.source.r2premiumSubType)) {
                                    swapTicketName = getString(R.string.label_text_r2_swap_selected_ticket);
                                    swapTicketCoount = getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, r2SwapNFTTransferItem.source.counts);
                                }
                                if (!TextUtils.isEmpty(r2SwapNFTTransferItem.source.rr2Uid)) {
                                    swapTicketName = r2SwapNFTTransferItem.source.name;
                                    swapTicketCoount = "x " + String.valueOf(r2SwapNFTTransferItem.source.counts);
                                }
                                holder.detailText.setText(swapTicketName + " " + swapTicketCoount);
                            } else if (!TextUtils.isEmpty(r2SwapNFTTransferItem.source.rr2Uid)) {
                                String swapTicketName = r2SwapNFTTransferItem.source.name;
                                String swapTicketCoount = "x " + String.valueOf(r2SwapNFTTransferItem.source.counts);
                                holder.detailText.setText(swapTicketName + " " + swapTicketCoount);
                            } else {
                                SwapV2Detail source = r2SwapNFTTransferItem.source;
                                // Detail reads "<formatted swap price> <currency unit>", with both
                                // parts derived from source.layer2.
                                holder.detailText.setText(WalletUtils.formatAmount(source.layer2, WalletUtils.getBalanceValue(source.swapPrice)) + " " + WalletUtils.getCurrencyUnit(r2SwapNFTTransferItem.source.layer2));
                            }
                        } else if (!TextUtils.isEmpty(r2SwapNFTTransferItem.r2PremiumCategory)) {
                            holder.actionButton.setBackground(getDrawable(R.drawable.button_enabled_casper_yellow));
                            holder.avatarImage.setImageDrawable(getDrawable(R.drawable.s2));
                            holder.titleText.setText(getString(R.string.label_text_r2_swap));
                            holder.titleText.setBackground(null);
                            // The amount formatted here is r2PremiumCounts with coin_name as its
                            // unit, not the swap price used for source rows.
                            holder.detailText.setText(WalletUtils.formatAmount(r2SwapNFTTransferItem.coin_name, r2SwapNFTTransferItem.r2PremiumCounts) + " " + WalletUtils.getCurrencyUnit(r2SwapNFTTransferItem.coin_name));
                        }
                    } else if (r2SwapNFTTransferItem.status == 1) {
                        if (r2SwapNFTTransferItem.source != null) {
                            holder.titleText.setText(getString(R.string.label_text_r2_swap));
                            // Status 1 rows mark the title with a black background. Read statuses
                            // 102 and 104 clear it below.
                            holder.titleText.setBackground(getDrawable(R.drawable.square_black));

                            if (!TextUtils.isEmpty(r2SwapNFTTransferItem.source.r2premiumSubType)) {
                                String swapTicketName = "";
                                String swapTicketCoount = "";
                                if ("month".equalsIgnoreCase(r2SwapNFTTransferItem.source.r2premiumSubType)) {
                                    swapTicketName = getString(R.string.label_text_r2_swap_selected_ticket);
                                    swapTicketCoount = getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, r2SwapNFTTransferItem.source.counts);
                                }
                                if ("week".equalsIgnoreCase(r2SwapNFTTransferItem.source.r2premiumSubType)) {
                                    swapTicketName = getString(R.string.label_text_r2_swap_selected_ticket);
                                    swapTicketCoount = getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, r2SwapNFTTransferItem.source.counts);
                                }
                                if (!TextUtils.isEmpty(r2SwapNFTTransferItem.source.rr2Uid)) {
                                    swapTicketName = r2SwapNFTTransferItem.source.name;
                                    swapTicketCoount = "x " + String.valueOf(r2SwapNFTTransferItem.source.counts);
                                }
                                holder.detailText.setText(swapTicketName + " " + swapTicketCoount);
                            } else if (!TextUtils.isEmpty(r2SwapNFTTransferItem.source.rr2Uid)) {
                                String swapTicketName = r2SwapNFTTransferItem.source.name;
                                String swapTicketCoount = "x " + String.valueOf(r2SwapNFTTransferItem.source.counts);
                                holder.detailText.setText(swapTicketName + " " + swapTicketCoount);
                            } else {
                                SwapV2Detail source = r2SwapNFTTransferItem.source;
                                holder.detailText.setText(WalletUtils.formatAmount(source.layer2, WalletUtils.getBalanceValue(source.swapPrice)) + " " + WalletUtils.getCurrencyUnit(r2SwapNFTTransferItem.source.layer2));
                            }
                            holder.avatarImage.setImageDrawable(getDrawable(R.drawable.s1));
                        } else if (!TextUtils.isEmpty(r2SwapNFTTransferItem.r2PremiumCategory)) {
                            holder.titleText.setText(getString(R.string.label_text_r2_swap));
                            holder.titleText.setBackground(getDrawable(R.drawable.square_black));
                            holder.detailText.setText(WalletUtils.formatAmount(r2SwapNFTTransferItem.coin_name, r2SwapNFTTransferItem.r2PremiumCounts) + " " + WalletUtils.getCurrencyUnit(r2SwapNFTTransferItem.coin_name));
                            holder.avatarImage.setImageDrawable(getDrawable(R.drawable.s1));
                        }
                        // This must stay after the content blocks, because it overrides the title
                        // background they set and grays both texts.
                        int readStatus = logItem.getReadStatus();
                        if (readStatus == 102 || readStatus == 104) {
                            holder.detailText.setTextColor(getResources().getColor(R.color.gray1_5));
                            holder.titleText.setTextColor(getResources().getColor(R.color.gray1_5));
                            holder.titleText.setBackground(null);
                        }
                    }
                    break;
                }
                case "warning_sent": {
                    WarningMsg warningMsg = WarningMsg.getWarningMsgFromJson(holder.jsonData);
                    // Sent warnings pass true and an empty timestamp string. Received warnings
                    // pass false and the message's own timestamp.
                    holder.detailText.setText(warningMsg.getWarnigString(context, true, ""));
                    break;
                }
                case "request_store_secure_file_received": {
                    String filename = "";
                    // The file name is shown only when the file type is not 2. For type 2,
                    // filename stays "" and the format string receives an empty argument.
                    if (WalletUtils.getFileTypeFromPath(logItem.getFilePath()) != 2) {
                        filename = logItem.getFileName();
                        holder.avatarImage.setBackground(null);
                        holder.avatarImage.setImageDrawable(getResources().getDrawable(R.drawable.ixf_logo_small_gray));
                    }
                    // These checks are independent ifs. A read status other than 111, 112, 114 or
                    // 115 leaves the text and icon as the holder had them, unless the lookup below
                    // overrides them.
                    if (logItem.getReadStatus() == 111) {
                        holder.detailText.setText(this.context.getString(R.string.history_request_store_secure_file_wait_for_receiver_approve, filename));
                        holder.detailText.setTextColor(getResources().getColor(R.color.cyan));
                        holder.iconImage.setImageResource(R.drawable.secure_file_2fa_download_blue);
                    }
                    if (logItem.getReadStatus() == 112) {
                        holder.detailText.setText(this.context.getString(R.string.history_request_store_secure_file_receiver_approved_download_complete, filename));
                        holder.detailText.setTextColor(getResources().getColor(R.color.gray3));
                        holder.iconImage.setImageResource(R.drawable.secure_file_2fa_download_gray);
                    }
                    // Status 115 reuses the waiting text from 111, but in gray3 rather than cyan.
                    if (logItem.getReadStatus() == 115) {
                        holder.detailText.setText(this.context.getString(R.string.history_request_store_secure_file_wait_for_receiver_approve, filename));
                        holder.detailText.setTextColor(getResources().getColor(R.color.gray3));
                        holder.iconImage.setImageResource(R.drawable.secure_file_2fa_download_blue);
                    }
                    if (logItem.getReadStatus() == 114) {
                        holder.detailText.setText(this.context.getString(R.string.history_file_request_save_received_expired));
                        holder.detailText.setTextColor(getResources().getColor(R.color.gray3));
                        holder.iconImage.setImageResource(R.drawable.secure_file_2fa_download_warrning);
                    }
                    // This check comes after every read-status check, so a null result overrides
                    // their text and icon tint with the expired message and the gray logo. The
                    // icon image set above is left in place.
                    if (logItem.getCreditTransferIdIsMessageIdLogItem(logItem, logItems) == null) {
                        holder.detailText.setTextColor(getResources().getColor(R.color.gray3));
                        holder.detailText.setText(this.context.getString(R.string.history_file_request_save_received_expired));
                        holder.avatarImage.setBackground(null);
                        holder.avatarImage.setImageDrawable(getResources().getDrawable(R.drawable.ixf_logo_small_gray));
                    }
                    // The footer is made visible for every file-request row, whatever branch ran
                    // above.
                    holder.footerView.setVisibility(View.VISIBLE);
                    break;
                }
                case "r2 box premium sent": {
                    R2BoxPremiumTransferItem r2BoxPremiumTransferItem = new Gson().fromJson(holder.jsonData, R2BoxPremiumTransferItem.class);
                    // The transfer id is copied into the log item only while it is empty. The item
                    // is changed in place, so a later binding of the same object skips this
                    // branch. The manager call writes the change back through RubyLogManager.
                    if (TextUtils.isEmpty(logItem.getCreditTransferId())) {
                        logItem.setCreditTransferId(r2BoxPremiumTransferItem.r2PremiumTransferTransactionId);
                        RubyLogManager.getInstance(HistoryActivity.this).updateLogItem(logItem, null);
                    }
                    holder.statusBadge.setVisibility(View.INVISIBLE);
                    if (r2BoxPremiumTransferItem.status == 2) {
                        holder.statusBadge.setVisibility(View.VISIBLE);

                        // Category rows take their avatar from bindCommodityPicture and skip the
                        // type-based chain below entirely.
                        if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.r2PremiumCategory)) {
                            bindCommodityPicture(holder, r2BoxPremiumTransferItem);

                            // A commodity name looked up by commodity_list_id wins. Otherwise the
                            // title is "<category> <type>", e.g. "food coupon".
                            String r2BoxCommodityTitle = WalletUtils.getR2BoxCommodityName(r2BoxPremiumTransferItem.commodity_list_id);
                            if (TextUtils.isEmpty(r2BoxCommodityTitle))
                                holder.titleText.setText(r2BoxPremiumTransferItem.r2PremiumCategory + " " + r2BoxPremiumTransferItem.r2PremiumType);
                            else
                                holder.titleText.setText(r2BoxCommodityTitle);

                            // Detail is "<counts> <subtype>", e.g. 2 and "month" give "2 month".
                            holder.detailText.setText(r2BoxPremiumTransferItem.r2PremiumCounts + " " + r2BoxPremiumTransferItem.r2PremiumSubtype);
                        } else {
                            holder.avatarImage.setImageDrawable(getDrawable(R.drawable.p_1));
                            // Scale belongs to the view, not the drawable, so it persists until
                            // set again. Setting 1.0 here undoes the 0.8 or 0.7 left by an rr2 or
                            // X3 image bound earlier.
                            holder.avatarImage.setScaleX(1.0f);
                            holder.avatarImage.setScaleY(1.0f);

                            if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.rr2_uid)) {
                                holder.avatarImage.setImageDrawable(getDrawable(R.drawable.rr2_qrcode_role));
                                holder.avatarImage.setScaleX(.8f);
                                holder.avatarImage.setScaleY(.8f);
                                holder.avatarImage.setColorFilter(getResources().getColor(R.color.white));
                                holder.titleText.setText(r2BoxPremiumTransferItem.rr2_store_name);

                                if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.rr2_store_name)) {
                                    Context appContext = ApplicationContextHelper.getInstance().getContext();
                                    if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.r2PremiumType) && r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("ppg")) {
                                        // The path is built from the stored type and subtype as
                                        // they are. For example, uid "abc" and subtype "month"
                                        // give <rr2 folder>abc/ppg-month.png. Because the check
                                        // above ignores case, a stored type of "PPG" yields
                                        // "PPG-month.png" in the path.
                                        String filePath = FileManager.getRr2FolderPath(appContext) + r2BoxPremiumTransferItem.rr2_uid + "/" + r2BoxPremiumTransferItem.r2PremiumType + "-" + r2BoxPremiumTransferItem.r2PremiumSubtype + ".png";
                                        // PPG ticket images are looked up by full file path. Other
                                        // rr2 tickets are looked up by uid alone, as below.
                                        Bitmap bitmap = SwitchboardManager.getInstance().getPPGTicketImageFromUidMap(filePath);
                                        if (bitmap != null) {
                                            holder.avatarImage.setImageBitmap(bitmap);
                                            holder.avatarImage.setImageBitmap(bitmap);
                                            // Setting this filter replaces the white tint put on
                                            // the placeholder above, so the bitmap is drawn with
                                            // its own colors.
                                            holder.avatarImage.setColorFilter(appContext.getColor(R.color.transparent), PorterDuff.Mode.SRC_ATOP);
                                        } else {
                                            holder.avatarImage.setImageResource(R.drawable.rr2_qrcode_role);
                                            holder.avatarImage.setImageResource(R.drawable.rr2_qrcode_role);
                                            // When no image is found, the placeholder is set again
                                            // and tinted white with SRC_ATOP, which paints its
                                            // opaque pixels white.
                                            holder.avatarImage.setColorFilter(appContext.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                                        }
                                    } else {
                                        Bitmap bitmap = SwitchboardManager.getInstance().getRR2TicketImageFromUidMap(r2BoxPremiumTransferItem.rr2_uid);
                                        if (bitmap != null) {
                                            holder.avatarImage.setImageBitmap(bitmap);
                                            holder.avatarImage.setImageBitmap(bitmap);
                                            holder.avatarImage.setColorFilter(appContext.getColor(R.color.transparent), PorterDuff.Mode.SRC_ATOP);
                                        } else {
                                            holder.avatarImage.setImageResource(R.drawable.rr2_qrcode_role);
                                            holder.avatarImage.setImageResource(R.drawable.rr2_qrcode_role);
                                            holder.avatarImage.setColorFilter(appContext.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                                        }
                                    }
                                }
                            }
                            // This chain runs for every non-category row, including rr2 rows, so
                            // it always rewrites the detail text. Only the X3 branch also replaces
                            // the avatar and title set above. r2PremiumType must be non-null here,
                            // since it is not checked for emptiness first.
                            if (r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("premium_ticket"))
                                holder.detailText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                            else if (r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("promotion_ticket"))
                                holder.detailText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                            else if (r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("x3")) {
                                holder.avatarImage.setImageDrawable(getDrawable(R.drawable.x3_n));
                                holder.avatarImage.setScaleX(0.7f);
                                holder.avatarImage.setScaleY(0.7f);
                                holder.titleText.setText("X3 Service");

                                // Unlike the swap rows, this compares case-sensitively. A subtype
                                // that is neither "month" nor "week" leaves the detail text as the
                                // holder already had it.
                                if (r2BoxPremiumTransferItem.r2PremiumSubtype.equals("month")) {
                                    holder.detailText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                                }

                                if (r2BoxPremiumTransferItem.r2PremiumSubtype.equals("week")) {
                                    holder.detailText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                                }
                            } else
                                holder.detailText.setText(r2BoxPremiumTransferItem.r2PremiumCounts + " " + r2BoxPremiumTransferItem.r2PremiumType);
                        }
                    } else if (r2BoxPremiumTransferItem.status == 1) {
                        if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.r2PremiumCategory)) {
                            bindCommodityPicture(holder, r2BoxPremiumTransferItem);

                            String r2BoxCommodityTitle = WalletUtils.getR2BoxCommodityName(r2BoxPremiumTransferItem.commodity_list_id);
                            if (TextUtils.isEmpty(r2BoxCommodityTitle))
                                holder.titleText.setText(r2BoxPremiumTransferItem.r2PremiumCategory + " " + r2BoxPremiumTransferItem.r2PremiumType);
                            else
                                holder.titleText.setText(r2BoxCommodityTitle);

                            holder.detailText.setText(r2BoxPremiumTransferItem.r2PremiumCounts + " " + r2BoxPremiumTransferItem.r2PremiumSubtype);
                        } else {
                            holder.avatarImage.setImageDrawable(getDrawable(R.drawable.p_1));
                            holder.avatarImage.setScaleX(1.0f);
                            holder.avatarImage.setScaleY(1.0f);

                            if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.rr2_uid)) {
                                holder.avatarImage.setImageDrawable(getDrawable(R.drawable.rr2_qrcode_role));
                                holder.avatarImage.setScaleX(.8f);
                                holder.avatarImage.setScaleY(.8f);
                                holder.avatarImage.setColorFilter(getResources().getColor(R.color.white));
                                holder.titleText.setText(r2BoxPremiumTransferItem.rr2_store_name);

                                if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.rr2_store_name)) {
                                    Context appContext = ApplicationContextHelper.getInstance().getContext();
                                    if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.r2PremiumType) && r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("ppg")) {
                                        String filePath = FileManager.getRr2FolderPath(appContext) + r2BoxPremiumTransferItem.rr2_uid + "/" + r2BoxPremiumTransferItem.r2PremiumType + "-" + r2BoxPremiumTransferItem.r2PremiumSubtype + ".png";
                                        Bitmap bitmap = SwitchboardManager.getInstance().getPPGTicketImageFromUidMap(filePath);
                                        if (bitmap != null) {
                                            holder.avatarImage.setImageBitmap(bitmap);
                                            holder.avatarImage.setImageBitmap(bitmap);
                                            holder.avatarImage.setColorFilter(appContext.getColor(R.color.transparent), PorterDuff.Mode.SRC_ATOP);
                                        } else {
                                            holder.avatarImage.setImageResource(R.drawable.rr2_qrcode_role);
                                            holder.avatarImage.setImageResource(R.drawable.rr2_qrcode_role);
                                            holder.avatarImage.setColorFilter(appContext.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                                        }
                                    } else {
                                        Bitmap bitmap = SwitchboardManager.getInstance().getRR2TicketImageFromUidMap(r2BoxPremiumTransferItem.rr2_uid);
                                        if (bitmap != null) {
                                            holder.avatarImage.setImageBitmap(bitmap);
                                            holder.avatarImage.setImageBitmap(bitmap);
                                            holder.avatarImage.setColorFilter(appContext.getColor(R.color.transparent), PorterDuff.Mode.SRC_ATOP);
                                        } else {
                                            holder.avatarImage.setImageResource(R.drawable.rr2_qrcode_role);
                                            holder.avatarImage.setImageResource(R.drawable.rr2_qrcode_role);
                                            holder.avatarImage.setColorFilter(appContext.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                                        }
                                    }
                                }
                            }
                            if (r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("premium_ticket"))
                                holder.detailText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                            else if (r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("promotion_ticket"))
                                holder.detailText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                            else if (r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("x3")) {
                                holder.avatarImage.setImageDrawable(getDrawable(R.drawable.x3_n));
                                holder.avatarImage.setScaleX(0.7f);
                                holder.avatarImage.setScaleY(0.7f);
                                holder.titleText.setText("X3 Service");

                                if (r2BoxPremiumTransferItem.r2PremiumSubtype.equals("month")) {
                                    holder.detailText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                                }

                                if (r2BoxPremiumTransferItem.r2PremiumSubtype.equals("week")) {
                                    holder.detailText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                                }
                            } else
                                holder.detailText.setText(r2BoxPremiumTransferItem.r2PremiumCounts + " " + r2BoxPremiumTransferItem.r2PremiumType);

                            // Read status 104 replaces whatever avatar was chosen above with the
                            // cancelled logo at 0.6 scale. It applies only to non-category rows,
                            // because category rows never reach this block.
                            if (logItem.getReadStatus() == 104) {
                                holder.avatarImage.setScaleX(.6f);
                                holder.avatarImage.setScaleY(.6f);
                                holder.avatarImage.setImageResource(R.drawable.v2wallet_qr_logo_cancelled);
                            }
                        }
                    }
                    break;
                }
                case "r2 box premium received": {
                    // The received case parses the same payload type as the sent case and
                    // backfills the transfer id the same way.
                    R2BoxPremiumTransferItem r2BoxPremiumTransferItem = new Gson().fromJson(holder.jsonData, R2BoxPremiumTransferItem.class);
                    DebugLog.logDebugIfEnabled(TAG9, "r2BoxPremiumTransferItem = " + new Gson().toJson(r2BoxPremiumTransferItem));
                    if (TextUtils.isEmpty(logItem.getCreditTransferId())) {
                        logItem.setCreditTransferId(r2BoxPremiumTransferItem.r2PremiumTransferTransactionId);
                        RubyLogManager.getInstance(HistoryActivity.this).updateLogItem(logItem, null);
                    }
                    // Order matters in this branch. The type chain sets the detail first. A
                    // non-empty category then overwrites the title and detail. A non-empty rr2_uid
                    // then overwrites the avatar and title last. The colors and badge set at the
                    // end apply to every path.
                    if (r2BoxPremiumTransferItem.status == 2) {
                        holder.avatarImage.setImageDrawable(getDrawable(R.drawable.p_1));
                        holder.avatarImage.setScaleX(1.0f);
                        holder.avatarImage.setScaleY(1.0f);

                        if (r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("premium_ticket"))
                            holder.detailText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                        else if (r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("promotion_ticket"))
                            holder.detailText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                        else if (r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("x3")) {
                            holder.avatarImage.setImageDrawable(getDrawable(R.drawable.x3_n));
                            holder.avatarImage.setScaleX(0.7f);
                            holder.avatarImage.setScaleY(0.7f);
                            holder.titleText.setText("X3 Service");

                            if (r2BoxPremiumTransferItem.r2PremiumSubtype.equals("month")) {
                                holder.detailText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                            }

                            if (r2BoxPremiumTransferItem.r2PremiumSubtype.equals("week")) {
                                holder.detailText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                            }
                        } else
                            holder.detailText.setText(r2BoxPremiumTransferItem.r2PremiumCounts + " " + r2BoxPremiumTransferItem.r2PremiumType);

                        if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.r2PremiumCategory)) {
                            bindCommodityPicture(holder, r2BoxPremiumTransferItem);

                            String r2BoxCommodityTitle = WalletUtils.getR2BoxCommodityName(r2BoxPremiumTransferItem.commodity_list_id);
                            if (TextUtils.isEmpty(r2BoxCommodityTitle))
                                holder.titleText.setText(r2BoxPremiumTransferItem.r2PremiumCategory + " " + r2BoxPremiumTransferItem.r2PremiumType);
                            else
                                holder.titleText.setText(r2BoxCommodityTitle);

                            holder.detailText.setText(r2BoxPremiumTransferItem.r2PremiumCounts + " " + r2BoxPremiumTransferItem.r2PremiumSubtype);
                            // The grayscale filter goes on whatever drawable bindCommodityPicture
                            // just set, so it must come after that call.
                            WalletUtils.setGrayscaleFilter(holder.avatarImage.getDrawable());
                        }
                        // This runs after the category block, so a row with both a category and an
                        // rr2_uid ends with the rr2 avatar and store-name title.
                        if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.rr2_uid)) {
                            holder.avatarImage.setImageDrawable(getDrawable(R.drawable.rr2_qrcode_role));
                            holder.avatarImage.setScaleX(.8f);
                            holder.avatarImage.setScaleY(.8f);
                            holder.avatarImage.setColorFilter(getResources().getColor(R.color.white));
                            holder.titleText.setText(r2BoxPremiumTransferItem.rr2_store_name);

                            if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.rr2_store_name)) {
                                Context appContext = ApplicationContextHelper.getInstance().getContext();
                                if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.r2PremiumType) && r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("ppg")) {
                                    String filePath = FileManager.getRr2FolderPath(appContext) + r2BoxPremiumTransferItem.rr2_uid + "/" + r2BoxPremiumTransferItem.r2PremiumType + "-" + r2BoxPremiumTransferItem.r2PremiumSubtype + ".png";
                                    Bitmap ticketBitmap = SwitchboardManager.getInstance().getPPGTicketImageFromUidMap(filePath);
                                    if (ticketBitmap != null) {
                                        // In this branch the grayscale result is what gets shown.
                                        // The looked-up bitmap itself is not set on the view.
                                        Bitmap bitmap = WalletUtils.toGrayscaleBitmap(ticketBitmap);
                                        holder.avatarImage.setImageBitmap(bitmap);
                                        holder.avatarImage.setImageBitmap(bitmap);
                                        holder.avatarImage.setColorFilter(appContext.getColor(R.color.transparent), PorterDuff.Mode.SRC_ATOP);
                                    } else {
                                        holder.avatarImage.setImageResource(R.drawable.rr2_qrcode_role);
                                        holder.avatarImage.setImageResource(R.drawable.rr2_qrcode_role);
                                        holder.avatarImage.setColorFilter(appContext.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                                    }
                                } else {
                                    Bitmap ticketBitmap = SwitchboardManager.getInstance().getRR2TicketImageFromUidMap(r2BoxPremiumTransferItem.rr2_uid);
                                    if (ticketBitmap != null) {
                                        Bitmap bitmap = WalletUtils.toGrayscaleBitmap(ticketBitmap);
                                        holder.avatarImage.setImageBitmap(bitmap);
                                        holder.avatarImage.setImageBitmap(bitmap);
                                        holder.avatarImage.setColorFilter(appContext.getColor(R.color.transparent), PorterDuff.Mode.SRC_ATOP);
                                    } else {
                                        holder.avatarImage.setImageResource(R.drawable.rr2_qrcode_role);
                                        holder.avatarImage.setImageResource(R.drawable.rr2_qrcode_role);
                                        holder.avatarImage.setColorFilter(appContext.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                                    }
                                }
                            }
                        }

                        // These colors apply after every path above, so they hold for all status 2
                        // received rows.
                        holder.detailText.setTextColor(getResources().getColor(R.color.gray1_5));
                        holder.titleText.setTextColor(getResources().getColor(R.color.gray3));
                        holder.statusBadge.setVisibility(View.VISIBLE);
                    } else if (r2BoxPremiumTransferItem.status == 1) {
                        // Status 1 rows hide the badge. Status 2 rows show it at the end of their
                        // branch.
                        holder.statusBadge.setVisibility(View.INVISIBLE);
                        if (r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("premium_ticket")) {
                            holder.detailText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                            holder.avatarImage.setImageDrawable(getDrawable(R.drawable.p_1));
                            holder.avatarImage.setScaleX(1.0f);
                            holder.avatarImage.setScaleY(1.0f);
                        } else if (r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("promotion_ticket")) {
                            holder.detailText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                            holder.avatarImage.setImageDrawable(getDrawable(R.drawable.p_1));
                            holder.avatarImage.setScaleX(1.0f);
                            holder.avatarImage.setScaleY(1.0f);
                        } else if (r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("x3")) {
                            holder.avatarImage.setImageDrawable(getDrawable(R.drawable.x3_n));
                            holder.avatarImage.setScaleX(0.7f);
                            holder.avatarImage.setScaleY(0.7f);
                            holder.titleText.setText("X3 Service");

                            if (r2BoxPremiumTransferItem.r2PremiumSubtype.equals("month")) {
                                holder.detailText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                            }

                            if (r2BoxPremiumTransferItem.r2PremiumSubtype.equals("week")) {
                                holder.detailText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                            }
                        } else {
                            holder.avatarImage.setImageDrawable(getDrawable(R.drawable.p_1));
                            holder.avatarImage.setScaleX(1.0f);
                            holder.avatarImage.setScaleY(1.0f);
                            holder.detailText.setText(r2BoxPremiumTransferItem.r2PremiumCounts + " " + r2BoxPremiumTransferItem.r2PremiumType);
                        }

                        // As in the status 2 branch, category and then rr2_uid overwrite the title
                        // and avatar picked by type just above.
                        if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.r2PremiumCategory)) {
                            bindCommodityPicture(holder, r2BoxPremiumTransferItem);

                            String r2BoxCommodityTitle = WalletUtils.getR2BoxCommodityName(r2BoxPremiumTransferItem.commodity_list_id);
                            if (TextUtils.isEmpty(r2BoxCommodityTitle))
                                holder.titleText.setText(r2BoxPremiumTransferItem.r2PremiumCategory + " " + r2BoxPremiumTransferItem.r2PremiumType);
                            else
                                holder.titleText.setText(r2BoxCommodityTitle);

                            holder.detailText.setText(r2BoxPremiumTransferItem.r2PremiumCounts + " " + r2BoxPremiumTransferItem.r2PremiumSubtype);
                        }
                        if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.rr2_uid)) {
                            holder.avatarImage.setImageDrawable(getDrawable(R.drawable.rr2_qrcode_role));
                            holder.avatarImage.setScaleX(.8f);
                            holder.avatarImage.setScaleY(.8f);
                            holder.avatarImage.setColorFilter(getResources().getColor(R.color.white));
                            holder.titleText.setText(r2BoxPremiumTransferItem.rr2_store_name);

                            if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.rr2_store_name)) {
                                Context appContext = ApplicationContextHelper.getInstance().getContext();
                                if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.r2PremiumType) && r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("ppg")) {
                                    String filePath = FileManager.getRr2FolderPath(appContext) + r2BoxPremiumTransferItem.rr2_uid + "/" + r2BoxPremiumTransferItem.r2PremiumType + "-" + r2BoxPremiumTransferItem.r2PremiumSubtype + ".png";
                                    Bitmap bitmap = SwitchboardManager.getInstance().getPPGTicketImageFromUidMap(filePath);
                                    if (bitmap != null) {
                                        // Unlike status 2, the ticket image is shown in color
                                        // here. Grayscale is applied only in the read status 102
                                        // branch below.
                                        holder.avatarImage.setImageBitmap(bitmap);
                                        holder.avatarImage.setImageBitmap(bitmap);
                                        holder.avatarImage.setColorFilter(appContext.getColor(R.color.transparent), PorterDuff.Mode.SRC_ATOP);
                                    } else {
                                        holder.avatarImage.setImageResource(R.drawable.rr2_qrcode_role);
                                        holder.avatarImage.setImageResource(R.drawable.rr2_qrcode_role);
                                        holder.avatarImage.setColorFilter(appContext.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                                    }
                                } else {
                                    Bitmap bitmap = SwitchboardManager.getInstance().getRR2TicketImageFromUidMap(r2BoxPremiumTransferItem.rr2_uid);
                                    if (bitmap != null) {
                                        holder.avatarImage.setImageBitmap(bitmap);
                                        holder.avatarImage.setImageBitmap(bitmap);
                                        holder.avatarImage.setColorFilter(appContext.getColor(R.color.transparent), PorterDuff.Mode.SRC_ATOP);
                                    } else {
                                        holder.avatarImage.setImageResource(R.drawable.rr2_qrcode_role);
                                        holder.avatarImage.setImageResource(R.drawable.rr2_qrcode_role);
                                        holder.avatarImage.setColorFilter(appContext.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                                    }
                                }
                            }
                        }

                        // The read status is checked after the content is bound, so it can restyle
                        // or replace what was set above.
                        int readStatus = logItem.getReadStatus();
                        if (readStatus == 0 || readStatus == 1 || readStatus == 101) {
                            holder.titleText.setTextColor(getResources().getColor(R.color.status_bar_background_group));
                            holder.detailText.setTextColor(getResources().getColor(R.color.status_bar_background_group));
                        } else if (readStatus == 102) {
                            // For category rows, this grays the drawable already bound. Other rows
                            // restart from p_3, then rr2 and X3 overrides follow in that order, so
                            // an X3 item ends with x3_used.
                            if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.r2PremiumCategory)) {
                                WalletUtils.setGrayscaleFilter(holder.avatarImage.getDrawable());
                            } else {
                                holder.avatarImage.setImageDrawable(getDrawable(R.drawable.p_3));
                                holder.avatarImage.setScaleX(1.0f);
                                holder.avatarImage.setScaleY(1.0f);

                                if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.rr2_uid)) {
                                    holder.avatarImage.setImageDrawable(getDrawable(R.drawable.rr2_qrcode_role));
                                    holder.avatarImage.setScaleX(.8f);
                                    holder.avatarImage.setScaleY(.8f);
                                    // The placeholder tint here is gray1_5. The fallback below,
                                    // used when no ticket image is found, tints it white again.
                                    holder.avatarImage.setColorFilter(getResources().getColor(R.color.gray1_5));
                                    holder.titleText.setText(r2BoxPremiumTransferItem.rr2_store_name);

                                    if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.rr2_store_name)) {
                                        Context appContext = ApplicationContextHelper.getInstance().getContext();
                                        if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.r2PremiumType) && r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("ppg")) {
                                            String filePath = FileManager.getRr2FolderPath(appContext) + r2BoxPremiumTransferItem.rr2_uid + "/" + r2BoxPremiumTransferItem.r2PremiumType + "-" + r2BoxPremiumTransferItem.r2PremiumSubtype + ".png";
                                            Bitmap ticketBitmap = SwitchboardManager.getInstance().getPPGTicketImageFromUidMap(filePath);
                                            if (ticketBitmap != null) {
                                                Bitmap bitmap = WalletUtils.toGrayscaleBitmap(ticketBitmap);
                                                holder.avatarImage.setImageBitmap(bitmap);
                                                holder.avatarImage.setImageBitmap(bitmap);
                                                holder.avatarImage.setColorFilter(appContext.getColor(R.color.transparent), PorterDuff.Mode.SRC_ATOP);
                                            } else {
                                                holder.avatarImage.setImageResource(R.drawable.rr2_qrcode_role);
                                                holder.avatarImage.setImageResource(R.drawable.rr2_qrcode_role);
                                                holder.avatarImage.setColorFilter(appContext.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                                            }
                                        } else {
                                            Bitmap ticketBitmap = SwitchboardManager.getInstance().getRR2TicketImageFromUidMap(r2BoxPremiumTransferItem.rr2_uid);
                                            if (ticketBitmap != null) {
                                                Bitmap bitmap = WalletUtils.toGrayscaleBitmap(ticketBitmap);
                                                holder.avatarImage.setImageBitmap(bitmap);
                                                holder.avatarImage.setImageBitmap(bitmap);
                                                holder.avatarImage.setColorFilter(appContext.getColor(R.color.transparent), PorterDuff.Mode.SRC_ATOP);
                                            } else {
                                                holder.avatarImage.setImageResource(R.drawable.rr2_qrcode_role);
                                                holder.avatarImage.setImageResource(R.drawable.rr2_qrcode_role);
                                                holder.avatarImage.setColorFilter(appContext.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                                            }
                                        }
                                    }
                                }
                                // This is checked last, so for X3 items it overrides the avatar
                                // and title set for rr2 rows.
                                if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.r2PremiumType) && r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("x3")) {
                                    holder.avatarImage.setImageDrawable(getDrawable(R.drawable.x3_used));
                                    holder.avatarImage.setScaleX(0.7f);
                                    holder.avatarImage.setScaleY(0.7f);
                                    holder.titleText.setText("X3 Service");

                                    if (r2BoxPremiumTransferItem.r2PremiumSubtype.equals("month")) {
                                        holder.detailText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                                    }

                                    if (r2BoxPremiumTransferItem.r2PremiumSubtype.equals("week")) {
                                        holder.detailText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                                    }
                                }
                            }
                            holder.titleText.setTextColor(getResources().getColor(R.color.gray3));
                            holder.detailText.setTextColor(getResources().getColor(R.color.gray1_5));
                        } else if (readStatus == 104) {
                            holder.avatarImage.setImageDrawable(getDrawable(R.drawable.p_3));
                            holder.titleText.setTextColor(getResources().getColor(R.color.gray3));
                            holder.detailText.setTextColor(getResources().getColor(R.color.gray1_5));
                        }
                    }
                    break;
                }
                case "credits sent": {
                    CreditTransferItem creditTransferItem = new CreditTransferItem(holder.jsonData);
                    // This uses the same one-time backfill as the premium rows, taking the id from
                    // the parsed credit transfer.
                    if (TextUtils.isEmpty(logItem.getCreditTransferId())) {
                        logItem.setCreditTransferId(creditTransferItem.id);
                        RubyLogManager.getInstance(HistoryActivity.this).updateLogItem(logItem, null);
                    }
                    // The avatar defaults to the tether image and switches to the X coin logo only
                    // for "X Point" transfers.
                    if (creditTransferItem.status == 2) {
                        holder.avatarImage.setImageDrawable(getDrawable(R.drawable.tether_2));
                        // contactShortcut must be set before any credit row is bound, because
                        // getUsername is called on it directly. The format arguments are the
                        // username, then the formatted amount.
                        String statusTitle = this.context.getString(R.string.history_transfer_credits_received_receiver_accept, contactShortcut.getUsername(), WalletUtils.formatAmount(creditTransferItem.coin_name, creditTransferItem.credit));
                        holder.detailText.setTextColor(getResources().getColor(R.color.gray3));
                        // The match ignores case, so "x point" also qualifies. The replace runs on
                        // the finished sentence, so every literal "USDT" in it changes, including
                        // one inside the username or the formatted amount.
                        if ("X Point".equalsIgnoreCase(creditTransferItem.coin_name)) {
                            statusTitle = statusTitle.replace("USDT", getString(R.string.xcoin_name));
                            holder.avatarImage.setImageResource(R.drawable.xcoin_logo);
                        }
                        holder.detailText.setText(statusTitle);
                    } else if (creditTransferItem.status == 1) {
                        String statusTitle = this.context.getString(R.string.history_transfer_credits_received_wait_for_receiver_approve, contactShortcut.getUsername(), WalletUtils.formatAmount(creditTransferItem.coin_name, creditTransferItem.credit));
                        holder.avatarImage.setImageDrawable(getDrawable(R.drawable.tether_1));
                        // The text is swapped the same way as in the status 2 branch. Here the
                        // green logo is used.
                        if ("X Point".equalsIgnoreCase(creditTransferItem.coin_name)) {
                            statusTitle = statusTitle.replace("USDT", getString(R.string.xcoin_name));
                            holder.avatarImage.setImageResource(R.drawable.xcoin_logo_green);
                        }
                        holder.detailText.setText(statusTitle);
                        // Read statuses 0, 1 and 101 get the cyan text color. Status 102 gets
                        // gray3, and 104 swaps the avatar for the cancelled logo while keeping the
                        // text color.
                        int readStatus = logItem.getReadStatus();
                        if (readStatus == 0 || readStatus == 1 || readStatus == 101) {
                            holder.detailText.setTextColor(getResources().getColor(R.color.text_color_cyan_dark_blue));
                        } else if (readStatus == 102) {
                            holder.detailText.setTextColor(getResources().getColor(R.color.gray3));
                        } else if (readStatus == 104) {
                            holder.avatarImage.setImageResource(R.drawable.v2wallet_qr_logo_cancelled);
                        }
                    }
                    break;
                }
                case "warning_received": {
                    WarningMsg warningMsg = WarningMsg.getWarningMsgFromJson(holder.jsonData);
                    holder.detailText.setText(warningMsg.getWarnigString(context, false, warningMsg.getTimestampString()));
                    break;
                }
                case "request_store_secure_file_send": {
                    String filename = "";
                    if (WalletUtils.getFileTypeFromPath(logItem.getFilePath()) != 2) {
                        filename = logItem.getFileName();
                        holder.avatarImage.setBackground(null);
                        holder.avatarImage.setImageDrawable(getResources().getDrawable(R.drawable.ixf_logo_small_gray));
                    }
                    // The sent side uses white text for every state, unlike the gray and cyan used
                    // for received rows.
                    if (logItem.getReadStatus() == 111) {
                        holder.detailText.setText(this.context.getString(R.string.history_request_store_secure_file_wait_for_receiver_approve, filename));
                        holder.detailText.setTextColor(getResources().getColor(R.color.white));
                        holder.iconImage.setImageResource(R.drawable.secure_file_2fa_download_blue);
                    }
                    if (logItem.getReadStatus() == 112) {
                        holder.detailText.setText(this.context.getString(R.string.history_message_store_secure_file_receiver_approve, filename));
                        holder.detailText.setTextColor(getResources().getColor(R.color.white));
                        holder.iconImage.setImageResource(R.drawable.secure_file_2fa_download_white);
                    }
                    if (logItem.getReadStatus() == 114) {
                        holder.detailText.setText(this.context.getString(R.string.history_file_request_save_received_expired));
                        holder.detailText.setTextColor(getResources().getColor(R.color.white));
                        holder.iconImage.setImageResource(R.drawable.secure_file_2fa_download_warrning);
                    }
                    // As in the received case, this runs last and overrides the text chosen for
                    // read statuses 111, 112 and 114.
                    if (logItem.getCreditTransferIdIsMessageIdLogItem(logItem, logItems) == null) {
                        holder.detailText.setTextColor(getResources().getColor(R.color.white));
                        holder.detailText.setText(this.context.getString(R.string.history_file_request_save_received_expired));
                        holder.avatarImage.setBackground(null);
                        holder.avatarImage.setImageDrawable(getResources().getDrawable(R.drawable.ixf_logo_small_gray));
                    }
                    holder.footerView.setVisibility(View.VISIBLE);
                    break;
                }
                case "credits received": {
                    CreditTransferItem creditTransferItem = new CreditTransferItem(holder.jsonData);
                    if (TextUtils.isEmpty(logItem.getCreditTransferId())) {
                        logItem.setCreditTransferId(creditTransferItem.id);
                        RubyLogManager.getInstance(HistoryActivity.this).updateLogItem(logItem, null);
                    }
                    if (creditTransferItem.status == 2) {
                        holder.avatarImage.setImageDrawable(getDrawable(R.drawable.tether_2));
                        String statusTitle = this.context.getString(R.string.history_transfer_credits_sent_receiver_accept, contactShortcut.getUsername());
                        // The same text swap as the sent case. This string takes only the
                        // username, so no amount is shown for status 2 received credits.
                        if ("X Point".equalsIgnoreCase(creditTransferItem.coin_name)) {
                            statusTitle = statusTitle.replace("USDT", getString(R.string.xcoin_name));
                            holder.avatarImage.setImageResource(R.drawable.xcoin_logo);
                        }
                        holder.detailText.setText(statusTitle);
                    } else if (creditTransferItem.status == 1) {
                        holder.avatarImage.setImageDrawable(getDrawable(R.drawable.tether_1));
                        // The argument order differs from the sent case: the formatted amount
                        // comes first, then the username.
                        String statusTitle = this.context.getString(R.string.history_transfer_credits_sent_wait_for_receiver_approve, WalletUtils.formatAmount(creditTransferItem.coin_name, creditTransferItem.credit), contactShortcut.getUsername());
                        if ("X Point".equalsIgnoreCase(creditTransferItem.coin_name)) {
                            statusTitle = statusTitle.replace("USDT", getString(R.string.xcoin_name));
                            holder.avatarImage.setImageResource(R.drawable.xcoin_logo_green);
                        }
                        holder.detailText.setText(statusTitle);
                        // Only status 104 changes a pending received credit row. Other read
                        // statuses keep the tether or X coin logo.
                        if (logItem.getReadStatus() == 104) {
                            holder.avatarImage.setImageResource(R.drawable.v2wallet_qr_logo_cancelled);
                        }
                    }
                    break;
                }
                case "r2 swap nft sent": {
                    // This payload format is shared with the X3 share rows. Sent rows render
                    // source, and received rows render dest.
                    R2SwapNFTTransferItem r2SwapNFTTransferItem = new Gson().fromJson(holder.jsonData, R2SwapNFTTransferItem.class);
                    DebugLog.logDebugIfEnabled(TAG9, "send r2SwapNFTTransferItem = " + new Gson().toJson(r2SwapNFTTransferItem));
                    holder.statusBadge.setVisibility(View.INVISIBLE);
                    if (r2SwapNFTTransferItem.status == 2) {
                        holder.statusBadge.setVisibility(View.VISIBLE);
                        if (r2SwapNFTTransferItem.source != null) {
                            holder.actionButton.setBackground(getDrawable(R.drawable.button_enabled_casper_yellow));
                            holder.avatarImage.setImageDrawable(getDrawable(R.drawable.s2));
                            holder.titleText.setText(getString(R.string.label_text_r2_swap));
                            holder.titleText.setBackground(null);

                            if (!TextUtils.isEmpty(r2SwapNFTTransferItem.source.r2premiumSubType)) {
                                String swapTicketName = "";
                                String swapTicketCoount = "";
                                if ("month".equalsIgnoreCase(r2SwapNFTTransferItem.source.r2premiumSubType)) {
                                    swapTicketName = getString(R.string.label_text_r2_swap_selected_ticket);
                                    swapTicketCoount = getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, r2SwapNFTTransferItem.source.counts);
                                }
                                if ("week".equalsIgnoreCase(r2SwapNFTTransferItem.source.r2premiumSubType)) {
                                    swapTicketName = getString(R.string.label_text_r2_swap_selected_ticket);
                                    swapTicketCoount = getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, r2SwapNFTTransferItem.source.counts);
                                }
                                if (!TextUtils.isEmpty(r2SwapNFTTransferItem.source.rr2Uid)) {
                                    swapTicketName = r2SwapNFTTransferItem.source.name;
                                    swapTicketCoount = "x " + String.valueOf(r2SwapNFTTransferItem.source.counts);
                                }

                                // This runs after the rr2Uid override, so an X3-tagged item is
                                // always titled "X3 Service". It still keeps whichever count text
                                // was built above, e.g. "X3 Service x 3". tag_x3 must be non-null
                                // whenever source or dest is present, because equalsIgnoreCase is
                                // called on it directly.
                                if (r2SwapNFTTransferItem.source != null && r2SwapNFTTransferItem.source.tag_x3.equalsIgnoreCase("true")) {
                                    swapTicketName = "X3 Service";
                                }

                                // A dest tagged X3 also renames the row, even though every count
                                // shown here comes from source.
                                if (r2SwapNFTTransferItem.dest != null && r2SwapNFTTransferItem.dest.tag_x3.equalsIgnoreCase("true")) {
                                    swapTicketName = "X3 Service";
                                }

                                holder.detailText.setText(swapTicketName + " " + swapTicketCoount);
                            } else if (!TextUtils.isEmpty(r2SwapNFTTransferItem.source.rr2Uid)) {
                                String swapTicketName = r2SwapNFTTransferItem.source.name;
                                String swapTicketCoount = "x " + String.valueOf(r2SwapNFTTransferItem.source.counts);
                                holder.detailText.setText(swapTicketName + " " + swapTicketCoount);
                            } else {
                                SwapV2Detail source = r2SwapNFTTransferItem.source;
                                holder.detailText.setText(WalletUtils.formatAmount(source.layer2, WalletUtils.getBalanceValue(source.swapPrice)) + " " + WalletUtils.getCurrencyUnit(r2SwapNFTTransferItem.source.layer2));
                            }
                        } else if (!TextUtils.isEmpty(r2SwapNFTTransferItem.r2PremiumCategory)) {
                            holder.actionButton.setBackground(getDrawable(R.drawable.button_enabled_casper_yellow));
                            holder.avatarImage.setImageDrawable(getDrawable(R.drawable.s2));
                            holder.titleText.setText(getString(R.string.label_text_r2_swap));
                            holder.titleText.setBackground(null);
                            holder.detailText.setText(WalletUtils.formatAmount(r2SwapNFTTransferItem.coin_name, r2SwapNFTTransferItem.r2PremiumCounts) + " " + WalletUtils.getCurrencyUnit(r2SwapNFTTransferItem.coin_name));
                        }
                    } else if (r2SwapNFTTransferItem.status == 1) {
                        if (r2SwapNFTTransferItem.source != null) {
                            holder.titleText.setText(getString(R.string.label_text_r2_swap));
                            holder.titleText.setBackground(getDrawable(R.drawable.square_black));

                            if (!TextUtils.isEmpty(r2SwapNFTTransferItem.source.r2premiumSubType)) {
                                String swapTicketName = "";
                                String swapTicketCoount = "";
                                if ("month".equalsIgnoreCase(r2SwapNFTTransferItem.source.r2premiumSubType)) {
                                    swapTicketName = getString(R.string.label_text_r2_swap_selected_ticket);
                                    swapTicketCoount = getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, r2SwapNFTTransferItem.source.counts);
                                }
                                if ("week".equalsIgnoreCase(r2SwapNFTTransferItem.source.r2premiumSubType)) {
                                    swapTicketName = getString(R.string.label_text_r2_swap_selected_ticket);
                                    swapTicketCoount = getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, r2SwapNFTTransferItem.source.counts);
                                }
                                if (!TextUtils.isEmpty(r2SwapNFTTransferItem.source.rr2Uid)) {
                                    swapTicketName = r2SwapNFTTransferItem.source.name;
                                    swapTicketCoount = "x " + String.valueOf(r2SwapNFTTransferItem.source.counts);
                                }
                                if (r2SwapNFTTransferItem.source != null && r2SwapNFTTransferItem.source.tag_x3.equalsIgnoreCase("true")) {
                                    swapTicketName = "X3 Service";
                                }

                                if (r2SwapNFTTransferItem.dest != null && r2SwapNFTTransferItem.dest.tag_x3.equalsIgnoreCase("true")) {
                                    swapTicketName = "X3 Service";
                                }

                                holder.detailText.setText(swapTicketName + " " + swapTicketCoount);
                            } else if (!TextUtils.isEmpty(r2SwapNFTTransferItem.source.rr2Uid)) {
                                String swapTicketName = r2SwapNFTTransferItem.source.name;
                                String swapTicketCoount = "x " + String.valueOf(r2SwapNFTTransferItem.source.counts);
                                holder.detailText.setText(swapTicketName + " " + swapTicketCoount);
                            } else {
                                SwapV2Detail source = r2SwapNFTTransferItem.source;
                                holder.detailText.setText(WalletUtils.formatAmount(source.layer2, WalletUtils.getBalanceValue(source.swapPrice)) + " " + WalletUtils.getCurrencyUnit(r2SwapNFTTransferItem.source.layer2));
                            }
                            holder.avatarImage.setImageDrawable(getDrawable(R.drawable.s1));
                        } else if (!TextUtils.isEmpty(r2SwapNFTTransferItem.r2PremiumCategory)) {
                            holder.titleText.setText(getString(R.string.label_text_r2_swap));
                            holder.titleText.setBackground(getDrawable(R.drawable.square_black));
                            holder.detailText.setText(WalletUtils.formatAmount(r2SwapNFTTransferItem.coin_name, r2SwapNFTTransferItem.r2PremiumCounts) + " " + WalletUtils.getCurrencyUnit(r2SwapNFTTransferItem.coin_name));
                            holder.avatarImage.setImageDrawable(getDrawable(R.drawable.s1));
                        }
                        int readStatus = logItem.getReadStatus();
                        if (readStatus == 102 || readStatus == 104) {
                            holder.detailText.setTextColor(getResources().getColor(R.color.gray1_5));
                            holder.titleText.setTextColor(getResources().getColor(R.color.gray1_5));
                            holder.titleText.setBackground(null);
                        }
                    }
                    break;
                }
                case "x3 share received": {
                    R2SwapNFTTransferItem r2SwapNFTTransferItem = new Gson().fromJson(holder.jsonData, R2SwapNFTTransferItem.class);
                    DebugLog.logDebugIfEnabled(TAG9, "LOG_SUB_TYPE_X3_SHARE_TRANSFER_REQUEST_RECEIVED = " + new Gson().toJson(r2SwapNFTTransferItem));
                    // Received rows render dest rather than source.
                    if (r2SwapNFTTransferItem.status == 2) {
                        // p_1 stays as the avatar only when neither dest nor a premium category is
                        // present. Both branches below replace it with s3.
                        holder.avatarImage.setImageDrawable(getDrawable(R.drawable.p_1));

                        if (r2SwapNFTTransferItem.dest != null) {
                            holder.avatarImage.setImageDrawable(getDrawable(R.drawable.s3));
                            holder.actionButton.setBackground(getDrawable(R.drawable.ticket_receiver));
                            holder.titleText.setText(getString(R.string.label_text_r2_swap));
                            holder.titleText.setBackground(null);

                            if (!TextUtils.isEmpty(r2SwapNFTTransferItem.dest.r2premiumSubType)) {
                                String swapTicketName = "";
                                String swapTicketCoount = "";
                                if ("month".equalsIgnoreCase(r2SwapNFTTransferItem.dest.r2premiumSubType)) {
                                    swapTicketName = getString(R.string.label_text_r2_swap_selected_ticket);
                                    swapTicketCoount = getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, r2SwapNFTTransferItem.dest.counts);
                                }
                                if ("week".equalsIgnoreCase(r2SwapNFTTransferItem.dest.r2premiumSubType)) {
                                    swapTicketName = getString(R.string.label_text_r2_swap_selected_ticket);
                                    swapTicketCoount = getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, r2SwapNFTTransferItem.dest.counts);
                                }
                                if (!TextUtils.isEmpty(r2SwapNFTTransferItem.dest.rr2Uid)) {
                                    swapTicketName = r2SwapNFTTransferItem.dest.name;
                                    swapTicketCoount = "x " + String.valueOf(r2SwapNFTTransferItem.dest.counts);
                                }

                                holder.detailText.setText(swapTicketName + " " + swapTicketCoount);
                            } else if (!TextUtils.isEmpty(r2SwapNFTTransferItem.dest.rr2Uid)) {
                                String swapTicketName = r2SwapNFTTransferItem.dest.name;
                                String swapTicketCoount = "x " + String.valueOf(r2SwapNFTTransferItem.dest.counts);
                                holder.detailText.setText(swapTicketName + " " + swapTicketCoount);
                            } else {
                                SwapV2Detail dest = r2SwapNFTTransferItem.dest;
                                holder.detailText.setText(WalletUtils.formatAmount(dest.layer2, WalletUtils.getBalanceValue(dest.swapPrice)) + " " + WalletUtils.getCurrencyUnit(r2SwapNFTTransferItem.dest.layer2));
                            }

                            // This grays the s3 drawable set at the start of this branch.
                            WalletUtils.setGrayscaleFilter(holder.avatarImage.getDrawable());
                        } else if (!TextUtils.isEmpty(r2SwapNFTTransferItem.r2PremiumCategory)) {
                            holder.avatarImage.setImageDrawable(getDrawable(R.drawable.s3));
                            holder.actionButton.setBackground(getDrawable(R.drawable.ticket_receiver));
                            holder.titleText.setText(getString(R.string.label_text_r2_swap));
                            holder.titleText.setBackground(null);

                            holder.detailText.setText(WalletUtils.formatAmount(r2SwapNFTTransferItem.coin_name, r2SwapNFTTransferItem.r2PremiumCounts) + " " + WalletUtils.getCurrencyUnit(r2SwapNFTTransferItem.coin_name));
                            WalletUtils.setGrayscaleFilter(holder.avatarImage.getDrawable());
                        }

                        holder.detailText.setTextColor(getResources().getColor(R.color.white));
                        holder.titleText.setTextColor(getResources().getColor(R.color.white));
                        holder.statusBadge.setVisibility(View.VISIBLE);
                    } else if (r2SwapNFTTransferItem.status == 1) {
                        holder.statusBadge.setVisibility(View.INVISIBLE);

                        // s1 is the default avatar for every status 1 received row. The read
                        // status 102 branch below may set it again or gray it.
                        holder.avatarImage.setImageDrawable(getDrawable(R.drawable.s1));
                        if (r2SwapNFTTransferItem.dest != null) {
                            // Pending received rows use the ticket_sneder button background.
                            // Completed ones use ticket_receiver.
                            holder.actionButton.setBackground(getDrawable(R.drawable.ticket_sneder));
                            holder.titleText.setText(getString(R.string.label_text_r2_swap));
                            holder.titleText.setBackground(getDrawable(R.drawable.square_yellow_small));

                            if (!TextUtils.isEmpty(r2SwapNFTTransferItem.dest.r2premiumSubType)) {
                                String swapTicketName = "";
                                String swapTicketCoount = "";
                                if ("month".equalsIgnoreCase(r2SwapNFTTransferItem.dest.r2premiumSubType)) {
                                    swapTicketName = getString(R.string.label_text_r2_swap_selected_ticket);
                                    swapTicketCoount = getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, r2SwapNFTTransferItem.dest.counts);
                                }
                                if ("week".equalsIgnoreCase(r2SwapNFTTransferItem.dest.r2premiumSubType)) {
                                    swapTicketName = getString(R.string.label_text_r2_swap_selected_ticket);
                                    swapTicketCoount = getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, r2SwapNFTTransferItem.dest.counts);
                                }
                                if (!TextUtils.isEmpty(r2SwapNFTTransferItem.dest.rr2Uid)) {
                                    swapTicketName = r2SwapNFTTransferItem.dest.name;
                                    swapTicketCoount = "x " + String.valueOf(r2SwapNFTTransferItem.dest.counts);
                                }

                                holder.detailText.setText(swapTicketName + " " + swapTicketCoount);
                            } else if (!TextUtils.isEmpty(r2SwapNFTTransferItem.dest.rr2Uid)) {
                                String swapTicketName = r2SwapNFTTransferItem.dest.name;
                                String swapTicketCoount = "x " + String.valueOf(r2SwapNFTTransferItem.dest.counts);
                                holder.detailText.setText(swapTicketName + " " + swapTicketCoount);
                            } else {
                                SwapV2Detail dest = r2SwapNFTTransferItem.dest;
                                holder.detailText.setText(WalletUtils.formatAmount(dest.layer2, WalletUtils.getBalanceValue(dest.swapPrice)) + " " + WalletUtils.getCurrencyUnit(r2SwapNFTTransferItem.dest.layer2));
                            }
                        } else if (!TextUtils.isEmpty(r2SwapNFTTransferItem.r2PremiumCategory)) {
                            holder.actionButton.setBackground(getDrawable(R.drawable.ticket_sneder));
                            holder.titleText.setText(getString(R.string.label_text_r2_swap));
                            holder.titleText.setBackground(getDrawable(R.drawable.square_yellow_small));

                            holder.detailText.setText(WalletUtils.formatAmount(r2SwapNFTTransferItem.coin_name, r2SwapNFTTransferItem.r2PremiumCounts) + " " + WalletUtils.getCurrencyUnit(r2SwapNFTTransferItem.coin_name));
                        }

                        // Read statuses 0, 1 and 101 and status 102 all use white text. Status 102
                        // also restores the black title background, while 104 clears it and grays
                        // the text.
                        int readStatus = logItem.getReadStatus();
                        if (readStatus == 0 || readStatus == 1 || readStatus == 101) {
                            holder.titleText.setTextColor(getResources().getColor(R.color.white));
                            holder.detailText.setTextColor(getResources().getColor(R.color.white));
                        } else if (readStatus == 102) {
                            // With a category, the current drawable is grayed in place. Otherwise
                            // s1 is set again, which drops any filter left on the view's previous
                            // drawable.
                            if (!TextUtils.isEmpty(r2SwapNFTTransferItem.r2PremiumCategory)) {
                                WalletUtils.setGrayscaleFilter(holder.avatarImage.getDrawable());
                            } else {
                                holder.avatarImage.setImageDrawable(getDrawable(R.drawable.s1));
                            }
                            holder.titleText.setBackground(getDrawable(R.drawable.square_black));
                            holder.titleText.setTextColor(getResources().getColor(R.color.white));
                            holder.detailText.setTextColor(getResources().getColor(R.color.white));
                        } else if (readStatus == 104) {
                            holder.detailText.setTextColor(getResources().getColor(R.color.gray1_5));
                            holder.titleText.setTextColor(getResources().getColor(R.color.gray1_5));
                            holder.titleText.setBackground(null);
                        }
                    }
                    break;
                }
                case "r2 swap nft received": {
                    R2SwapNFTTransferItem r2SwapNFTTransferItem = new Gson().fromJson(holder.jsonData, R2SwapNFTTransferItem.class);
                    DebugLog.logDebugIfEnabled(TAG9, "received r2SwapNFTTransferItem = " + new Gson().toJson(r2SwapNFTTransferItem));
                    if (r2SwapNFTTransferItem.status == 2) {
                        holder.avatarImage.setImageDrawable(getDrawable(R.drawable.p_1));

                        if (r2SwapNFTTransferItem.dest != null) {
                            holder.avatarImage.setImageDrawable(getDrawable(R.drawable.s3));
                            holder.actionButton.setBackground(getDrawable(R.drawable.ticket_receiver));
                            holder.titleText.setText(getString(R.string.label_text_r2_swap));
                            holder.titleText.setBackground(null);

                            if (!TextUtils.isEmpty(r2SwapNFTTransferItem.dest.r2premiumSubType)) {
                                String swapTicketName = "";
                                String swapTicketCoount = "";
                                if ("month".equalsIgnoreCase(r2SwapNFTTransferItem.dest.r2premiumSubType)) {
                                    swapTicketName = getString(R.string.label_text_r2_swap_selected_ticket);
                                    swapTicketCoount = getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, r2SwapNFTTransferItem.dest.counts);
                                }
                                if ("week".equalsIgnoreCase(r2SwapNFTTransferItem.dest.r2premiumSubType)) {
                                    swapTicketName = getString(R.string.label_text_r2_swap_selected_ticket);
                                    swapTicketCoount = getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, r2SwapNFTTransferItem.dest.counts);
                                }
                                if (!TextUtils.isEmpty(r2SwapNFTTransferItem.dest.rr2Uid)) {
                                    swapTicketName = r2SwapNFTTransferItem.dest.name;
                                    swapTicketCoount = "x " + String.valueOf(r2SwapNFTTransferItem.dest.counts);
                                }

                                // Both sides are checked, so either tag renames the row. The count
                                // text still comes from dest.
                                if (r2SwapNFTTransferItem.source != null && r2SwapNFTTransferItem.source.tag_x3.equalsIgnoreCase("true")) {
                                    swapTicketName = "X3 Service";
                                }

                                if (r2SwapNFTTransferItem.dest != null && r2SwapNFTTransferItem.dest.tag_x3.equalsIgnoreCase("true")) {
                                    swapTicketName = "X3 Service";
                                }

                                holder.detailText.setText(swapTicketName + " " + swapTicketCoount);
                            } else if (!TextUtils.isEmpty(r2SwapNFTTransferItem.dest.rr2Uid)) {
                                String swapTicketName = r2SwapNFTTransferItem.dest.name;
                                String swapTicketCoount = "x " + String.valueOf(r2SwapNFTTransferItem.dest.counts);
                                holder.detailText.setText(swapTicketName + " " + swapTicketCoount);
                            } else {
                                SwapV2Detail dest = r2SwapNFTTransferItem.dest;
                                holder.detailText.setText(WalletUtils.formatAmount(dest.layer2, WalletUtils.getBalanceValue(dest.swapPrice)) + " " + WalletUtils.getCurrencyUnit(r2SwapNFTTransferItem.dest.layer2));
                            }

                            WalletUtils.setGrayscaleFilter(holder.avatarImage.getDrawable());
                        } else if (!TextUtils.isEmpty(r2SwapNFTTransferItem.r2PremiumCategory)) {
                            holder.avatarImage.setImageDrawable(getDrawable(R.drawable.s3));
                            holder.actionButton.setBackground(getDrawable(R.drawable.ticket_receiver));
                            holder.titleText.setText(getString(R.string.label_text_r2_swap));
                            holder.titleText.setBackground(null);

                            holder.detailText.setText(WalletUtils.formatAmount(r2SwapNFTTransferItem.coin_name, r2SwapNFTTransferItem.r2PremiumCounts) + " " + WalletUtils.getCurrencyUnit(r2SwapNFTTransferItem.coin_name));
                            WalletUtils.setGrayscaleFilter(holder.avatarImage.getDrawable());
                        }

                        holder.detailText.setTextColor(getResources().getColor(R.color.white));
                        holder.titleText.setTextColor(getResources().getColor(R.color.white));
                        holder.statusBadge.setVisibility(View.VISIBLE);
                    } else if (r2SwapNFTTransferItem.status == 1) {
                        holder.statusBadge.setVisibility(View.INVISIBLE);

                        holder.avatarImage.setImageDrawable(getDrawable(R.drawable.s1));
                        if (r2SwapNFTTransferItem.dest != null) {
                            holder.actionButton.setBackground(getDrawable(R.drawable.ticket_sneder));
                            holder.titleText.setText(getString(R.string.label_text_r2_swap));
                            holder.titleText.setBackground(getDrawable(R.drawable.square_yellow_small));

                            if (!TextUtils.isEmpty(r2SwapNFTTransferItem.dest.r2premiumSubType)) {
                                String swapTicketName = "";
                                String swapTicketCoount = "";
                                if ("month".equalsIgnoreCase(r2SwapNFTTransferItem.dest.r2premiumSubType)) {
                                    swapTicketName = getString(R.string.label_text_r2_swap_selected_ticket);
                                    swapTicketCoount = getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, r2SwapNFTTransferItem.dest.counts);
                                }
                                if ("week".equalsIgnoreCase(r2SwapNFTTransferItem.dest.r2premiumSubType)) {
                                    swapTicketName = getString(R.string.label_text_r2_swap_selected_ticket);
                                    swapTicketCoount = getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, r2SwapNFTTransferItem.dest.counts);
                                }
                                if (!TextUtils.isEmpty(r2SwapNFTTransferItem.dest.rr2Uid)) {
                                    swapTicketName = r2SwapNFTTransferItem.dest.name;
                                    swapTicketCoount = "x " + String.valueOf(r2SwapNFTTransferItem.dest.counts);
                                }

                                if (r2SwapNFTTransferItem.source != null && r2SwapNFTTransferItem.source.tag_x3.equalsIgnoreCase("true")) {
                                    swapTicketName = "X3 Service";
                                }

                                if (r2SwapNFTTransferItem.dest != null && r2SwapNFTTransferItem.dest.tag_x3.equalsIgnoreCase("true")) {
                                    swapTicketName = "X3 Service";
                                }

                                holder.detailText.setText(swapTicketName + " " + swapTicketCoount);
                            } else if (!TextUtils.isEmpty(r2SwapNFTTransferItem.dest.rr2Uid)) {
                                String swapTicketName = r2SwapNFTTransferItem.dest.name;
                                String swapTicketCoount = "x " + String.valueOf(r2SwapNFTTransferItem.dest.counts);
                                holder.detailText.setText(swapTicketName + " " + swapTicketCoount);
                            } else {
                                SwapV2Detail dest = r2SwapNFTTransferItem.dest;
                                holder.detailText.setText(WalletUtils.formatAmount(dest.layer2, WalletUtils.getBalanceValue(dest.swapPrice)) + " " + WalletUtils.getCurrencyUnit(r2SwapNFTTransferItem.dest.layer2));
                            }
                        } else if (!TextUtils.isEmpty(r2SwapNFTTransferItem.r2PremiumCategory)) {
                            holder.actionButton.setBackground(getDrawable(R.drawable.ticket_sneder));
                            holder.titleText.setText(getString(R.string.label_text_r2_swap));
                            holder.titleText.setBackground(getDrawable(R.drawable.square_yellow_small));

                            holder.detailText.setText(WalletUtils.formatAmount(r2SwapNFTTransferItem.coin_name, r2SwapNFTTransferItem.r2PremiumCounts) + " " + WalletUtils.getCurrencyUnit(r2SwapNFTTransferItem.coin_name));
                        }

                        // This follows the same read-status styling as the X3 share received rows.
                        int readStatus = logItem.getReadStatus();
                        if (readStatus == 0 || readStatus == 1 || readStatus == 101) {
                            holder.titleText.setTextColor(getResources().getColor(R.color.white));
                            holder.detailText.setTextColor(getResources().getColor(R.color.white));
                        } else if (readStatus == 102) {
                            if (!TextUtils.isEmpty(r2SwapNFTTransferItem.r2PremiumCategory)) {
                                WalletUtils.setGrayscaleFilter(holder.avatarImage.getDrawable());
                            } else {
                                holder.avatarImage.setImageDrawable(getDrawable(R.drawable.s1));
                            }
                            holder.titleText.setBackground(getDrawable(R.drawable.square_black));
                            holder.titleText.setTextColor(getResources().getColor(R.color.white));
                            holder.detailText.setTextColor(getResources().getColor(R.color.white));
                        } else if (readStatus == 104) {
                            holder.detailText.setTextColor(getResources().getColor(R.color.gray1_5));
                            holder.titleText.setTextColor(getResources().getColor(R.color.gray1_5));
                            holder.titleText.setBackground(null);
                        }
                    }
                    break;
                }
                // This subtype only recolors the detail text, and only for read status 102.
                // Everything else on the row is left as the holder had it.
                case "r9 supporter credit transfer request received":
                    DebugLog.logDebugIfEnabled(TAG9, "setUI(), LOG_SUB_TYPE_R9_SUPPORTER_CREDIT_TRANSFER_REQUEST_RECEIVED");
                    if (logItem.getReadStatus() == 102) {
                        holder.detailText.setTextColor(getResources().getColor(R.color.gray3));
                    }
                    break;
                // Any other subtype leaves the holder unchanged.
                default:
                    break;
            }
        }
    }
}

package bramevio.trueme.ui.contact;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.listeners.OnHistoryActivityUpdateListener;
import bramevio.trueme.model.listeners.OnRubyLogListener;
import bramevio.trueme.ui.widget.BasePinCodeActivity;

import app.util.WalletUtils;
import java.util.List;

public class HistoryActivity extends BasePinCodeActivity implements View.OnClickListener,
        View.OnTouchListener,
        OnHistoryActivityUpdateListener,
        OnRubyLogListener {
    private final List logItems;
    private int mode;

    /**
     * The list shows one header row ahead of the log items.
     */
    class HistoryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Position 0 is taken by the header/empty view.
            return logItems.size() + 1;
        }

        /**
         * Maps each row to a view type. The adapter contract needs every non-negative result below
         * getViewTypeCount(), so with values reaching 35 that count must be at least 36, and any
         * new type must stay within it.
         */
        @Override
        public int getItemViewType(int position) {
            // Header row: mode 1 selects type 10, any other mode selects 17.
            if (position == 0) {
                if (mode == 1) {
                    return 10;
                }
                return 17;
            }
            final LogItem item = getItem(position);
            String subtype = item.getSubtype();
            // A String switch throws NullPointerException if getSubtype() returns null. It also
            // matches case-sensitively, unlike the reply checks below.
            switch (subtype) {
                case "text_sent":
                    // A null or empty reply id means a plain message. Otherwise the replied item
                    // is looked up in logItems.
                    if (TextUtils.isEmpty(item.getReplidMessageId())) {
                        return 8;
                    } else {
                        LogItem repliedLogItem = item.getRepliedMessageIdLogItem(logItems);
                        // A reply whose target is not found in logItems gets the generic reply
                        // type.
                        if (repliedLogItem != null && (
                                repliedLogItem.getSubtype().equalsIgnoreCase("file send") ||
                                        repliedLogItem.getSubtype().equalsIgnoreCase("file received"))) {
                            return 21;
                        } else {
                            return 23;
                        }
                    }
                case "call in":
                    return 0;
                case "text_received":
                    if (TextUtils.isEmpty(item.getReplidMessageId())) {
                        return 9;
                    } else {
                        LogItem repliedLogItem = item.getRepliedMessageIdLogItem(logItems);
                        if (repliedLogItem != null && (
                                repliedLogItem.getSubtype().equalsIgnoreCase("file send") ||
                                        repliedLogItem.getSubtype().equalsIgnoreCase("file received"))) {
                            return 22;
                        } else {
                            return 24;
                        }
                    }
                case "call out":
                    return 1;
                case "file sent":
                case "file send": {
                    // Only file types 2 and 4 have their own layouts. Every other value, including
                    // unrecognised ones, uses the generic file row.
                    int fileType = WalletUtils.getFileTypeFromPath(item.getFilePath());
                    if (fileType == 2) {
                        return 2;
                    }
                    if (fileType == 4) {
                        return 7;
                    }
                    return 4;
                }
                case "file received":
                case "file receiving": {
                    int fileType = WalletUtils.getFileTypeFromPath(item.getFilePath());
                    if (fileType == 2) {
                        return 3;
                    }
                    if (fileType == 4) {
                        return 6;
                    }
                    return 5;
                }
                case "warning_sent":
                    return 13;
                case "warning_received":
                    return 14;
                case "contact_sent":
                    return 11;
                case "contact_received":
                    return 12;
                case "credits sent":
                    return 16;
                case "credits received":
                    return 15;
                case "received_ack_sent":
                    return 18;
                case "request_store_secure_file_send":
                    return 19;
                case "request_store_secure_file_received":
                    return 20;
                case "decrypted text sent":
                    return 26;
                case "decrypted text received":
                    return 27;
                case "r9 supporter credit transfer request sent":
                    return 28;
                case "r9 supporter credit transfer request received":
                    return 29;
                case "r2 box premium sent":
                    return 30;
                case "r2 box premium received":
                    return 31;
                case "r2 swap nft sent":
                    return 32;
                case "r2 swap nft received":
                    return 33;
                case "x3 share sent":
                    return 34;
                case "x3 share received":
                    return 35;
                default:
                    break;
            }
            // Unknown subtypes return -1, Adapter.IGNORE_ITEM_VIEW_TYPE, so their rows are never
            // recycled.
            return -1;
        }
    }
}

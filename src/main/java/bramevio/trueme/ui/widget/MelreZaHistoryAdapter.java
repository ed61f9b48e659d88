/*
 * Binds payment-store rows and separators, and each row opens one of two store screens. A store
 * row shows a four-digit store count, a scaled balance when one is non-zero and, while the RR2
 * role is restored, a highlight colour and possibly a serial number. Its edit target starts
 * MelreZaCUDPaymentStoreActivity and the row body starts MelreZaPaymentQRCodeActivity, each with
 * the item as JSON and FLAG_ACTIVITY_NEW_TASK.
 */
package bramevio.trueme.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import util.AppLogger;
import util.FileUtils;
import bramevio.trueme.database.model.MelreZaStoreItem;
import bramevio.trueme.model.RR2Manager;
import bramevio.trueme.ui.toolbox.melreza.MelreZaCUDPaymentStoreActivity;
import bramevio.trueme.ui.toolbox.melreza.MelreZaPaymentQRCodeActivity;

import adapter.BaseRecyclerAdapter;
import recycler.ItemBinder;
import recycler.ItemViewHolder;

import com.fiziico.r2.R;
import com.google.gson.Gson;

/**
 * Lists payment stores (item type 2) with dividers (item type 3). Every item must be a
 * MelreZaStoreItem, or the delegate casts throw.
 */
public class MelreZaHistoryAdapter extends BaseRecyclerAdapter {
    private static final String logTag = AppLogger.getTagPrefix() + "D2WalletHistoryRecyclerViewAdapter";
    private GenericDialogFragment dialogFragment;
    /**
     * Every callback dismisses the dialog; the two-argument confirm ignores the input text and
     * reuses the one-argument path.
     */
    private GenericDialogFragment.GenericDialogListener dialogListener = new GenericDialogFragment.GenericDialogListener() {
        @Override
        public void onCancelButton(String dialogTag) {
            dismissDialog();
        }

        @Override
        public void onCancelDialog(String dialogTag) {
            dismissDialog();
        }

        @Override
        public void onClickConfirmButton(String dialogTag) {
            AppLogger.debug(logTag, "mErrorDialogListener: onClickConfirmButton()");
            dismissDialog();
        }

        @Override
        public void onClickConfirmButton(String tagId, String inputText) {
            this.onClickConfirmButton(tagId);
        }
    };

    /**
     * Constructor.
     */
    public MelreZaHistoryAdapter(Context context) {
        super(context);
        addDelegate(new HistoryDividerDelegate());
        addDelegate(new HistoryItemDelegate(context));
    }

    public class HistoryDividerDelegate implements ItemBinder {

        @Override
        public boolean isForViewType(Object item, int position) {
            return isDividerItem((MelreZaStoreItem) item, position);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, Object item, int position) {
            bindDivider(holder, (MelreZaStoreItem) item, position);
        }

        @Override
        public int getLayoutId() {
            return R.layout.list_item_line_divider;
        }

        public boolean isDividerItem(MelreZaStoreItem item, int position) {
            return (item.getItemType() == 3);
        }

        /**
         * The divider layout shows no item data, so there is nothing to bind.
         */
        public void bindDivider(ItemViewHolder holder, MelreZaStoreItem item, int position) {

        }
    }

    public class HistoryItemDelegate implements ItemBinder {
        private Context context;

        public HistoryItemDelegate(Context context) {
            this.context = context;
        }

        @Override
        public boolean isForViewType(Object item, int position) {
            return isStoreItem((MelreZaStoreItem) item, position);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, Object item, int position) {
            bindStoreItem(holder, (MelreZaStoreItem) item, position);
        }

        @Override
        public int getLayoutId() {
            return R.layout.tab_fragment_d2_wallet_history_list_item;
        }

        public boolean isStoreItem(MelreZaStoreItem item, int position) {
            return (item.getItemType() == 2);
        }

        public void bindStoreItem(ItemViewHolder holder, MelreZaStoreItem item, int position) {
            // %04d pads the count to four digits, so 7 shows as 0007, while a count above 9999
            // prints in full.
            String storeCounts = String.format("%04d", item.store_couts);
            holder.setText(R.id.store_counts, storeCounts);
            holder.setText(R.id.store_name, item.store);
            double balance = 0;
            // The balance is a decimal string scaled by a power of ten: value "12345" with exp 2
            // gives 123.45. Double.valueOf throws NumberFormatException on non-numeric text.
            if (item.counts != null && !TextUtils.isEmpty(item.counts.value)) {
                balance = Double.valueOf(item.counts.value) / Math.pow(10, item.counts.exp);
                // Adding 0.0 turns a negative zero into positive zero and leaves any other value
                // unchanged.
                balance = balance + 0.0;
                holder.setText(R.id.store_counts, storeCounts + " (" + FileUtils.formatCoinAmount(item.coin_name, balance) + ")");
            }

            // A zero balance, or missing counts, drops the bracketed amount so only the padded
            // count shows.
            if (balance == 0) {
                holder.setText(R.id.store_counts, storeCounts);
            }

            // With the role restored, the row at adapter position 1 gets the highlight colour, and
            // a store with a serial in extra.sn gets the highlight and shows the serial in place
            // of the count. All other rows are white.
            if (position == 1 && RR2Manager.getInstance().isSelfRR2RoleRestored()) {
                int textColor = context.getResources().getColor(R.color.status_bar_background_group);
                holder.setTextColor(R.id.store_counts, textColor);
                holder.setTextColor(R.id.store_name, textColor);
            } else if (item.extra != null && !TextUtils.isEmpty(item.extra.sn) && RR2Manager.getInstance().isSelfRR2RoleRestored()) {
                int textColor = context.getResources().getColor(R.color.status_bar_background_group);
                holder.setTextColor(R.id.store_counts, textColor);
                holder.setTextColor(R.id.store_name, textColor);
                holder.setText(R.id.store_counts, item.extra.sn);
            } else {
                int textColor = context.getResources().getColor(R.color.white);
                holder.setTextColor(R.id.store_counts, textColor);
                holder.setTextColor(R.id.store_name, textColor);
            }

            holder.setOnClickListener(R.id.editMelreZaStore, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, MelreZaCUDPaymentStoreActivity.class);
                    intent.putExtra("MelreZaCUDPaymentStoreActivity.Store", new Gson().toJson(item));
                    // Position 1 and a non-empty serial each add their own boolean flag for the
                    // edit screen, and both can be set.
                    if (position == 1) {
                        intent.putExtra("MelreZaCUDPaymentStoreActivity.First.Store", true);
                    }
                    if (item.extra != null && !TextUtils.isEmpty(item.extra.sn)) {
                        intent.putExtra("MelreZaCUDPaymentStoreActivity.First.Store.Series", true);
                    }
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the stored context is
                    // not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });

            holder.setOnClickListener(R.id.textContainer, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.info("MelreZaHistoryRecyclerViewAdapter(), LogDelegate", "position = " + position + " MelreZaStoreItem = " + new Gson().toJson(item));
                    Intent intent = new Intent(context, MelreZaPaymentQRCodeActivity.class);
                    // The store goes across as JSON, so the receiving activity must parse the same
                    // MelreZaStoreItem shape.
                    intent.putExtra("MelreZaPaymentQRCodeActivity.Store", new Gson().toJson(item));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });

        }
    }

    private void dismissDialog() {
        if (dialogFragment != null) {
            dialogFragment.dismissAllowingStateLoss();
            dialogFragment = null;
        }
    }

}

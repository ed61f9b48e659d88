/*
 * Renders a wallet's credit history as a RecyclerView list and opens a detail dialog when a row is
 * tapped. The constructor registers a divider delegate for items of type 3 and a history-row
 * delegate for type 2, and the base adapter picks one per item through isForViewType, so every
 * item must be a CreditItem. The row delegate works out sign, amount and colour from whether this
 * user is the sender, the item's type and status, and its JSON extra, then masks the amount if
 * hiding is on. A tap builds a GenericDialogFragment with buildHistoryDialog and hands it to
 * showDialog, which keeps one dialog in dialogFragment that the shared listener clears on any
 * button or cancel.
 */
package bramevio.trueme.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.contact.CurrentActivityTracker;
import util.AppLogger;
import util.FileUtils;
import bramevio.trueme.cloud.ruby.model.BnsExtra;
import bramevio.trueme.database.model.CreditItem;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.ContactShortcut;

import adapter.BaseRecyclerAdapter;
import recycler.ItemBinder;
import recycler.ItemViewHolder;

import com.fiziico.r2.R;
import com.google.gson.Gson;

public class MelreZaCoinHistoryAdapter extends BaseRecyclerAdapter {
    private static final String logTag = AppLogger.getTagPrefix() + "D2WalletCoinHistoryRecyclerViewAdapter";
    /**
     * Holds the dialog now on screen, so showDialog can dismiss an earlier one and the listener
     * can dismiss this one; null when none is shown.
     */
    private GenericDialogFragment dialogFragment;
    /**
     * Shared by every dialog this adapter builds, and each callback ends in dismissDialog, so any
     * confirm or cancel closes the dialog and clears dialogFragment.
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
            // The input text is ignored; this routes to the one-argument confirm, which dismisses.
            this.onClickConfirmButton(tagId);
        }


    };

    /**
     * Constructor.
     */
    public MelreZaCoinHistoryAdapter(Context context) {
        super(context);
        // Both delegates match on getItemType alone, so an item whose type is neither 2 nor 3
        // matches neither delegate here.
        addDelegate(new DividerDelegate());
        addDelegate(new CoinHistoryItemDelegate(context));
    }

    public class DividerDelegate implements ItemBinder {

        @Override
        public boolean isForViewType(Object item, int position) {
            // The cast is unchecked, so anything other than a CreditItem in the adapter's data
            // throws ClassCastException.
            return isDividerItem((CreditItem) item, position);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, Object item, int position) {
            bindDivider(holder, (CreditItem) item, position);
        }

        @Override
        public int getLayoutId() {
            return R.layout.list_item_line_divider;
        }

        public boolean isDividerItem(CreditItem item, int position) {
            return (item.getItemType() == 3);
        }

        /**
         * The divider layout shows no item data, so there is nothing to bind.
         */
        public void bindDivider(ItemViewHolder holder, CreditItem item, int position) {

        }
    }

    public class CoinHistoryItemDelegate implements ItemBinder {
        /**
         * Used for colours, strings and name lookups during binding, and passed on to
         * buildHistoryDialog when a row is tapped.
         */
        private Context context;

        public CoinHistoryItemDelegate(Context context) {
            this.context = context;
        }

        @Override
        public boolean isForViewType(Object item, int position) {
            return isCoinHistoryItem((CreditItem) item, position);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, Object item, int position) {
            bindCoinHistoryItem(holder, (CreditItem) item, position);
        }

        @Override
        public int getLayoutId() {
            return R.layout.tab_fragment_credit_history_list_item;
        }

        public boolean isCoinHistoryItem(CreditItem item, int position) {
            return (item.getItemType() == 2);
        }

        /**
         * Sets the amount in two passes. First the sender check picks an outgoing display (minus
         * sign, white) or an incoming one (amount net of fee, tether colour). Then the type switch
         * overrides amount and colour per transaction kind. The hidden-amount setting has the
         * final say over the amount text.
         */
        public void bindCoinHistoryItem(ItemViewHolder holder, CreditItem creditItem, int position) {
            AppLogger.info("MelreZaCoinHistoryRecyclerViewAdapter(), LogDelegate", "position = " + position + " creditItem = " + new Gson().toJson(creditItem));

            // Loaded on every bind, though only its email is used and only when the owner setting
            // is off.
            ContactShortcut myself = SharedPrefManager.getInstance().loadSignUpContact();
            // Gson returns null for a null or empty extra string, which leaves the fee at 0 and
            // coinName null below.
            BnsExtra extra = new Gson().fromJson(creditItem.getExtra(), BnsExtra.class);
            double transactionFee = 0.0;
            // Null when no extra was parsed; the amount is then formatted without a coin name.
            String coinName = null;

            if (extra != null) {
                transactionFee = extra.transactionFee;
                coinName = extra.coin_name;
            }

            String tmpMyEmail;
            // When enabled, the owner address stands in for the signed-up contact's email in every
            // sender comparison in this method.
            if (FileUtils.isMelreZaOwnerEnabled()) {
                tmpMyEmail = SharedPrefManager.getInstance().getMelreZaOwner();
            } else {
                tmpMyEmail = myself.getEmail();
            }

            int textColor;
            // A case-insensitive match with the sender decides direction: equal means this user
            // sent the item.
            if (tmpMyEmail.equalsIgnoreCase(creditItem.getSenderEMail())) {
                holder.setText(R.id.contact_name, CreditItem.getUICreditContactName(creditItem, context));
                if (creditItem.getQrcodeID().contains("returned") || creditItem.getStatus().equalsIgnoreCase("returned")) {

                } else {
                    // Outgoing example: credits 10.0 shows as "-" before the formatted 10.0; the
                    // fee is not subtracted on this path.
                    holder.setText(R.id.logCredits, "-" + FileUtils.formatCoinAmount(coinName, creditItem.getCredits()));
                }
                // opaque white
                textColor = -1;
            } else {
                holder.setText(R.id.contact_name, CreditItem.getUICreditContactName(creditItem, context));
                // Incoming rows show the amount net of fee: credits 10.0 with transactionFee 0.5
                // formats 9.5.
                holder.setText(R.id.logCredits, FileUtils.formatCoinAmount(coinName, creditItem.getCredits() - transactionFee));
                textColor = context.getResources().getColor(R.color.tether_color);
            }
            // A null or empty type skips the switch and keeps the direction-based text and colour
            // set above.
            if (!TextUtils.isEmpty(creditItem.getType())) {
                switch (creditItem.getType()) {
                    case "wallet-bind-account":
                    case "wallet-bind-email":
                        textColor = context.getResources().getColor(R.color.tether_color);
                        holder.setText(R.id.logCredits, FileUtils.formatCoinAmount(coinName, creditItem.getCredits()));
                        // X Point rows turn green. equalsIgnoreCase is called on the literal, so a
                        // null coin_name gives false instead of throwing.
                        if (extra != null && "X Point".equalsIgnoreCase(extra.coin_name)) {
                            textColor = context.getResources().getColor(R.color.v2_green);
                        }
                        break;
                    case "r2d2":
                    case "transfer":
                        textColor = context.getResources().getColor(R.color.tether_color);
                        // Returned or rejected transfers show the gross credits without a sign,
                        // and for X Point the fee is added back: 10.0 plus 0.5 shows 10.5.
                        if (creditItem.getStatus().equalsIgnoreCase("returned") || creditItem.getStatus().equalsIgnoreCase("rejected")) {
                            holder.setText(R.id.logCredits, FileUtils.formatCoinAmount(coinName, creditItem.getCredits()));
                            if (extra != null && "X Point".equalsIgnoreCase(extra.coin_name)) {
                                holder.setText(R.id.logCredits, FileUtils.formatCoinAmount(extra.coin_name, creditItem.getCredits() + transactionFee));
                            }
                        }
                        // A qrcodeID containing "returned" gives the same unsigned display
                        // whatever the status; getQrcodeID and getStatus must be non-null here or
                        // this throws.
                        if (creditItem.getQrcodeID().contains("returned")) {
                            holder.setText(R.id.logCredits, FileUtils.formatCoinAmount(coinName, creditItem.getCredits()));
                            if (extra != null && "X Point".equalsIgnoreCase(extra.coin_name)) {
                                holder.setText(R.id.logCredits, FileUtils.formatCoinAmount(extra.coin_name, creditItem.getCredits() + transactionFee));
                            }
                        }
                        // Runs last in this case, so for X Point it overwrites the texts above:
                        // outgoing, non-returned shows "-" with credits plus fee, and incoming
                        // shows the gross credits.
                        if (extra != null && "X Point".equalsIgnoreCase(extra.coin_name)) {
                            textColor = context.getResources().getColor(R.color.v2_green);
                            if (tmpMyEmail.equalsIgnoreCase(creditItem.getSenderEMail())) {
                                if (creditItem.getQrcodeID().contains("returned") || creditItem.getStatus().equalsIgnoreCase("returned")) {

                                } else {
                                    holder.setText(R.id.logCredits, "-" + FileUtils.formatCoinAmount(extra.coin_name, creditItem.getCredits() + transactionFee));
                                }
                            } else {
                                holder.setText(R.id.logCredits, FileUtils.formatCoinAmount(extra.coin_name, creditItem.getCredits()));
                            }
                        }
                        break;
                    // Only X Point changes the amount here; other coins keep the direction-based
                    // text from before the switch.
                    case "PQRCode":
                        textColor = context.getResources().getColor(R.color.tether_color);
                        if (extra != null && "X Point".equalsIgnoreCase(extra.coin_name)) {
                            textColor = context.getResources().getColor(R.color.v2_green);
                            if (tmpMyEmail.equalsIgnoreCase(creditItem.getSenderEMail())) {
                                if (creditItem.getQrcodeID().contains("returned") || creditItem.getStatus().equalsIgnoreCase("returned")) {

                                } else {
                                    holder.setText(R.id.logCredits, "-" + FileUtils.formatCoinAmount(extra.coin_name, creditItem.getCredits() + transactionFee));
                                }
                            } else {
                                holder.setText(R.id.logCredits, FileUtils.formatCoinAmount(extra.coin_name, creditItem.getCredits()));
                            }
                        }
                        break;
                    case "SQRCode":
                        // Without an extra this case sets no text, and the row keeps the
                        // direction-based amount but in white.
                        if (extra != null) {
                            if (tmpMyEmail.equalsIgnoreCase(creditItem.getSenderEMail())) {
                                if (creditItem.getQrcodeID().contains("returned") || creditItem.getStatus().equalsIgnoreCase("returned")) {
                                    // Returned outgoing rows and all incoming SQRCode rows show
                                    // extra.received_credits rather than getCredits.
                                    holder.setText(R.id.logCredits, FileUtils.formatCoinAmount(extra.coin_name, extra.received_credits));
                                } else {
                                    holder.setText(R.id.logCredits, "-" + FileUtils.formatCoinAmount(extra.coin_name, creditItem.getCredits()));
                                }
                            } else {
                                holder.setText(R.id.logCredits, FileUtils.formatCoinAmount(extra.coin_name, extra.received_credits));
                            }
                            // Runs after the block above, so for X Point the getCredits-based text
                            // replaces the received_credits one.
                            if ("X Point".equalsIgnoreCase(extra.coin_name)) {
                                if (tmpMyEmail.equalsIgnoreCase(creditItem.getSenderEMail())) {
                                    if (creditItem.getQrcodeID().contains("returned") || creditItem.getStatus().equalsIgnoreCase("returned")) {

                                    } else {
                                        holder.setText(R.id.logCredits, "-" + FileUtils.formatCoinAmount(extra.coin_name, creditItem.getCredits() + transactionFee));
                                    }
                                } else {
                                    holder.setText(R.id.logCredits, FileUtils.formatCoinAmount(extra.coin_name, creditItem.getCredits()));
                                }
                            }
                        }
                        // opaque white
                        textColor = -1;
                        break;
                    case "token-withdraw":
                        textColor = context.getResources().getColor(R.color.text_color_cyan);
                        if (extra != null && "X Point".equalsIgnoreCase(extra.coin_name)) {
                            textColor = context.getResources().getColor(R.color.v2_green);
                        }
                        // Both conditions must hold (&&), unlike the || checks in the other cases;
                        // otherwise the direction-based text stays.
                        if (creditItem.getQrcodeID().contains("returned") && creditItem.getStatus().equalsIgnoreCase("returned")) {
                            holder.setText(R.id.logCredits, FileUtils.formatCoinAmount(coinName, creditItem.getCredits()));
                        }

                        break;
                    case "cybavocb-deposit":
                        textColor = context.getResources().getColor(R.color.text_color_cyan);
                        if (extra != null && "X Point".equalsIgnoreCase(extra.coin_name)) {
                            textColor = context.getResources().getColor(R.color.v2_green);
                        }
                        // Deposits show the unsigned gross credits in every case, replacing the
                        // direction-based text.
                        holder.setText(R.id.logCredits, FileUtils.formatCoinAmount(coinName, creditItem.getCredits()));
                        break;

                    case "r2tzswap":
                        // The colour stays the white resource, because X Point does not turn green
                        // in this case.
                        textColor = context.getResources().getColor(R.color.white);
                        if (extra != null && "X Point".equalsIgnoreCase(extra.coin_name)) {
                            if (tmpMyEmail.equalsIgnoreCase(creditItem.getSenderEMail())) {
                                if (creditItem.getQrcodeID().contains("returned") || creditItem.getStatus().equalsIgnoreCase("returned")) {

                                } else {
                                    holder.setText(R.id.logCredits, "-" + FileUtils.formatCoinAmount(extra.coin_name, (creditItem.getCredits() + transactionFee)));
                                }
                                // For a returned outgoing X Point swap the if/else above sets no
                                // text, so this line alone sets it to unsigned credits plus fee.
                                if (creditItem.getQrcodeID().contains("returned") || creditItem.getStatus().equalsIgnoreCase("returned")) {
                                    holder.setText(R.id.logCredits, FileUtils.formatCoinAmount(extra.coin_name, (creditItem.getCredits() + transactionFee)));
                                }
                            } else {
                                holder.setText(R.id.logCredits, FileUtils.formatCoinAmount(extra.coin_name, creditItem.getCredits()));
                                // When the status contains "cancel", the fee is added back to the
                                // incoming amount: 10.0 plus 0.5 shows 10.5.
                                if (creditItem.getStatus().contains("cancel")) {
                                    holder.setText(R.id.logCredits, FileUtils.formatCoinAmount(extra.coin_name, (creditItem.getCredits() + transactionFee)));
                                }

                            }

                        }
                        break;

                    default:
                        break;
                }
            }
            // Checked after the switch, so the mask replaces every amount text set above.
            if (!SharedPrefManager.getInstance().isMelreZaCoinShow()) {
                String manyStars = context.getString(R.string.d2_wallet_hidden_amount_string);
                holder.setText(R.id.logCredits, manyStars);
            }
            // Colours are applied once, after all cases, so the last textColor assignment sets all
            // four fields.
            holder.setTextColor(R.id.contact_name, textColor);
            holder.setTextColor(R.id.logSubtype, textColor);
            holder.setTextColor(R.id.logCredits, textColor);
            holder.setTextColor(R.id.logCreatedTime, textColor);
            holder.setText(R.id.logSubtype, CreditItem.getUICreditType(creditItem, context));
            holder.setText(R.id.logCreatedTime, FileUtils.formatDate(creditItem.getCreatedAt()) + " " + FileUtils.formatTime(creditItem.getCreatedAt()));
            // The listener captures this row's creditItem and context, so a tap builds the dialog
            // from the item bound when the listener was set.
            holder.setOnClickListener(R.id.textContainer, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MelreZaCoinHistoryAdapter adapter = getOuterAdapter();
                    GenericDialogFragment dialog = adapter.buildHistoryDialog(context, creditItem);
                    adapter.showDialog(dialog);
                }
            });
        }

        /**
         * Gives the anonymous click listener the enclosing adapter, because "this" inside the
         * listener is the listener itself.
         */
        final MelreZaCoinHistoryAdapter getOuterAdapter() {
            return MelreZaCoinHistoryAdapter.this;
        }
    }

    /**
     * Builds, but does not show, a dialog that lists type, time, from, to, amount, fee and BNS id
     * for one item, and returns null when context is null, which showDialog logs and ignores.
     * From, to and amount start from the item, are set by the sender rule, and are then overridden
     * by type in the order cybavocb-deposit, r2tzswap, SQRCode, PQRCode, each matched
     * case-insensitively.
     */
    private GenericDialogFragment buildHistoryDialog(Context context, CreditItem creditItem) {
        AppLogger.debug(logTag, "getBNSDialogFragment()");

        if (context == null) {
            AppLogger.error(logTag, "context should not be");
            return null;
        }

        GenericDialogFragment dialog = new GenericDialogFragment();
        dialog.setListener(dialogListener);
        Bundle arguments = new Bundle();
        arguments.putBoolean("support_description", true);
        arguments.putBoolean("support_cancel_button", true);
        arguments.putBoolean("support_bns_button", true);
        String title = context.getString(R.string.dialog_title_bns_point_history);
        arguments.putString("title_text", title);
        arguments.putInt("title_text_size", 18);
        String cancelText = context.getString(R.string.button_confirm);
        arguments.putString("cancel_button_text", cancelText);
        arguments.putString("dialog_tag", new Gson().toJson(creditItem));

        BnsExtra extra = new Gson().fromJson(creditItem.getExtra(), BnsExtra.class);
        // An empty BnsExtra stands in for a missing extra so the field reads below do not throw;
        // its fields then hold their default values.
        if (extra == null) extra = new BnsExtra();

        String senderMail = creditItem.getSenderEMail();
        String receiverMail = creditItem.getReceiverEMail();

        String amount = "";
        // This coin-formatted fee survives only when the type is empty, because a non-empty type
        // replaces it below.
        String fee = FileUtils.formatCoinAmount(extra.coin_name, extra.transactionFee);


        ContactShortcut myself = SharedPrefManager.getInstance().loadSignUpContact();

        String tmpMyEmail;
        if (FileUtils.isMelreZaOwnerEnabled()) {
            tmpMyEmail = SharedPrefManager.getInstance().getMelreZaOwner();
        } else {
            tmpMyEmail = myself.getEmail();
        }

        // Only the sender is shown a fee; every receiver branch below also sets it to "".
        if (!tmpMyEmail.equalsIgnoreCase(creditItem.getSenderEMail())) {
            fee = "";
        }

        if (!TextUtils.isEmpty(creditItem.getType())) {

            if (tmpMyEmail.equalsIgnoreCase(creditItem.getSenderEMail())) {
                // Senders see the raw double through String.valueOf, so 0.5 shows as "0.5" and not
                // as coin-formatted text.
                fee = String.valueOf(extra.transactionFee);
                amount = FileUtils.formatCoinAmount(extra.coin_name, creditItem.getCredits());
            } else {
                fee = "";
                // Receivers see credits net of fee (10.0 with fee 0.5 gives 9.5), except X Point,
                // which shows gross credits.
                amount = FileUtils.formatCoinAmount(extra.coin_name, creditItem.getCredits() - extra.transactionFee);
                if ("X Point".equalsIgnoreCase(extra.coin_name)) {
                    amount = FileUtils.formatCoinAmount(extra.coin_name, creditItem.getCredits());
                }
            }

            // Deposits override the direction rule and show the gross credits.
            if (creditItem.getType().equalsIgnoreCase("cybavocb-deposit")) {
                amount = FileUtils.formatCoinAmount(extra.coin_name, creditItem.getCredits());
            }

            if (creditItem.getType().equalsIgnoreCase("r2tzswap")) {
                if (tmpMyEmail.equalsIgnoreCase(creditItem.getSenderEMail())) {
                    amount = FileUtils.formatCoinAmount(extra.coin_name, creditItem.getCredits());
                    if ("X Point".equalsIgnoreCase(extra.coin_name)) {
                        fee = String.valueOf(extra.transactionFee);

                        if (!TextUtils.isEmpty(receiverMail)) {
                            // A receiver address containing "ix-admin" is replaced with a fixed
                            // display label.
                            if (receiverMail.contains("ix-admin")) {
                                receiverMail = "R2 Trust Zone";
                            }
                        }

                    } else {
                        fee = "";
                    }
                } else {
                    amount = FileUtils.formatCoinAmount(extra.coin_name, creditItem.getCredits());
                    if ("X Point".equalsIgnoreCase(extra.coin_name)) {
                        if (creditItem.getStatus().contains("cancel")) {
                            // For a cancelled incoming X Point swap the fee is added back, as in
                            // the row display.
                            amount = FileUtils.formatCoinAmount(extra.coin_name, creditItem.getCredits() + extra.transactionFee);
                        }

                        fee = "";
                        if (!TextUtils.isEmpty(senderMail)) {
                            if (senderMail.contains("ix-admin")) {
                                senderMail = "R2 Trust Zone";
                            }
                        }
                    } else {
                        fee = "";
                    }
                }
            }

            if (creditItem.getType().equalsIgnoreCase("SQRCode")) {
                if (tmpMyEmail.equalsIgnoreCase(creditItem.getSenderEMail())) {
                    senderMail = creditItem.getSenderEMail();
                    // For an SQRCode payment this user sent, the store name fills the receiver
                    // slot; for one received, it fills the sender slot.
                    receiverMail = extra.store_name;
                    fee = String.valueOf(extra.transactionFee);
                    amount = FileUtils.formatCoinAmount(extra.coin_name, creditItem.getCredits());
                } else {
                    senderMail = extra.store_name;
                    receiverMail = creditItem.getReceiverEMail();
                    fee = "";
                    amount = FileUtils.formatCoinAmount(extra.coin_name, extra.received_credits);
                    if ("X Point".equalsIgnoreCase(extra.coin_name)) {
                        amount = FileUtils.formatCoinAmount(extra.coin_name, creditItem.getCredits());
                    }
                }
            }

            if (creditItem.getType().equalsIgnoreCase("PQRCode")) {
                if (tmpMyEmail.equalsIgnoreCase(creditItem.getSenderEMail())) {
                    senderMail = creditItem.getSenderEMail();
                    // PQRCode puts the QR code id in the counterparty slot, as receiver when this
                    // user sent and as sender otherwise.
                    receiverMail = creditItem.getQrcodeID();
                    fee = String.valueOf(extra.transactionFee);
                    amount = FileUtils.formatCoinAmount(extra.coin_name, creditItem.getCredits());
                } else {
                    senderMail = creditItem.getQrcodeID();
                    receiverMail = creditItem.getReceiverEMail();
                    fee = "";
                    amount = FileUtils.formatCoinAmount(extra.coin_name, creditItem.getCredits() - extra.transactionFee);
                    if ("X Point".equalsIgnoreCase(extra.coin_name)) {
                        amount = FileUtils.formatCoinAmount(extra.coin_name, creditItem.getCredits());
                    }
                }
            }
        }
        // Each line is nested as the format argument of the line before it
        String bnsIndexText = context.getString(R.string.history_item_info_bns_index, "");
        String bnsIdText = context.getString(R.string.history_item_info_bns_id, extra.bNSID + "\n" + bnsIndexText);
        StringBuilder contentBuilder = new StringBuilder();
        contentBuilder.append(CreditItem.getUICreditType(creditItem, context) + "\n");
        contentBuilder.append(context.getString(R.string.history_item_info_local_timestamp, FileUtils.formatDate(creditItem.getCreatedAt()) + " " + FileUtils.formatTime(creditItem.getCreatedAt())) + "\n");
        contentBuilder.append(context.getString(R.string.history_item_info_from, "\n" + senderMail) + "\n");
        contentBuilder.append(context.getString(R.string.history_item_info_to, "\n" + receiverMail) + "\n");
        contentBuilder.append(context.getString(R.string.history_item_info_amount, amount) + "\n");
        // The fee line's argument carries the BNS id text, which carries the index text, so this
        // last line expands to fee, id and index.
        contentBuilder.append(context.getString(R.string.history_item_info_transaction_fee, fee + "\n" + bnsIdText));

        // All the content lines become the single argument of the transaction-type string.
        String description = context.getString(R.string.history_item_info_transaction_type, contentBuilder.toString());
        // The index value goes in its own argument, while the description shows the index label
        // with an empty value.
        arguments.putString("bns_index_text", extra.bNSIndex);
        arguments.putInt("description_text_size", 14);
        arguments.putString("description_text", description);
        String confirmation = context.getString(R.string.ok);
        arguments.putString("confirm_button_text", confirmation);
        String cancelButton = context.getString(R.string.cancel);
        // A Bundle holds one value per key, so this cancel text replaces the confirm text put
        // under cancel_button_text earlier.
        arguments.putString("cancel_button_text", cancelButton);
        dialog.setArguments(arguments);

        return dialog;
    }

    /**
     * dismissAllowingStateLoss lets this run after the activity has saved its state, and clearing
     * the field makes a second call do nothing.
     */
    private void dismissDialog() {
        if (dialogFragment != null) {
            dialogFragment.dismissAllowingStateLoss();
            dialogFragment = null;
        }
    }

    /**
     * Shows the dialog on the activity that CurrentActivityTracker reports, not one tied to the
     * adapter's context, and replaces any dialog already shown.
     */
    private void showDialog(GenericDialogFragment fragment) {
        AppLogger.debug(logTag, "showDialog()");

        // The cast throws ClassCastException if the tracked activity is not a FragmentActivity.
        FragmentActivity activity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();
        if (activity == null || activity.isFinishing()) {
            AppLogger.warn(logTag, "activity is null or finishing");
            return;
        }

        if (fragment == null) {
            AppLogger.error(logTag, "showDialog: dialogFragment should not be null");
            return;
        }

        if (activity.isFinishing()) {
            AppLogger.warn(logTag, "activity is finishing");
            return;
        }

        // Dismissing first keeps one dialog in dialogFragment; without it the old dialog would
        // stay on screen with no reference left to dismiss it.
        if (dialogFragment != null) {
            dismissDialog();
        }

        dialogFragment = fragment;
        // With a null tag the fragment manager cannot find this dialog by tag, so the adapter
        // tracks it through dialogFragment.
        dialogFragment.show(activity.getSupportFragmentManager(), null);
    }
}

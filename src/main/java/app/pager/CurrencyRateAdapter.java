/*
 * Keeps a copy of the server's currency list and shows each entry as one TextView: the currency's
 * display name, then one line per valid coin rate. The currency code is stored as the view's tag
 * at bind time. A tap saves that code as the chosen currency before the screen's listener is told.
 */
package app.pager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.WalletUtils;

import bramevio.trueme.cloud.ruby.model.ExchangeRateList;
import bramevio.trueme.cloud.ruby.model.GetCurrencyRateResp;
import bramevio.trueme.model.SharedPrefManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the currency rate screen: one per fiat currency, with what one coin is worth in it,
 * e.g. "TWD" then "USDT 31.25". A tap on a row makes its currency the wallet's currency.
 */
public class CurrencyRateAdapter extends RecyclerView.Adapter<CurrencyRateAdapter.RateViewHolder> {
    private final Context context;
    private final View.OnClickListener clickListener;
    private final List<GetCurrencyRateResp.CurrencyList> items = new ArrayList<>();

    public CurrencyRateAdapter(Context context, View.OnClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
    }

    public void clearItems() {
        items.clear();
    }

    public void setItems(List<GetCurrencyRateResp.CurrencyList> currencyList) {
        items.clear();
        items.addAll(currencyList);
    }

    @Override
    public RateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView textView = new TextView(context);
        textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int padding = WalletUtils.dpToPx(16, context);
        // The padding is 16dp on the sides and half of that at the top and bottom.
        textView.setPadding(padding, padding / 2, padding, padding / 2);
        // a tap picks the row's currency; the screen then shows its rates from the server
        textView.setOnClickListener(v -> {
            // The tag is read at click time, so a recycled view picks the currency it is bound to
            // now. Saving it first lets the listener see the new currency.
            SharedPrefManager.getInstance().setCurrency((String) v.getTag());
            clickListener.onClick(v);
        });
        return new RateViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(RateViewHolder holder, int position) {
        GetCurrencyRateResp.CurrencyList currency = items.get(position);
        StringBuilder text = new StringBuilder(WalletUtils.getCurrencyDisplayNameByRate(currency.coin_name));
        if (currency.exchange_rate_list != null) {
            for (ExchangeRateList rate : currency.exchange_rate_list) {
                // Rates with no counts, marked invalid or with an empty value are left out of the
                // text.
                if (rate.counts != null && rate.counts.valid && !rate.counts.value.isEmpty()) {
                    // The amount is an integer string scaled by a power of ten: value "3125" with
                    // exp 2 gives 31.25.
                    double value = Double.parseDouble(rate.counts.value) / Math.pow(10, rate.counts.exp);
                    text.append('\n').append(rate.crypto_currency_name).append(' ').append(WalletUtils.formatAmount("", value));
                }
            }
        }
        holder.textView.setText(text);
        // The click handler saves this tag as the wallet's currency.
        holder.textView.setTag(currency.coin_name);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class RateViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;

        RateViewHolder(TextView textView) {
            super(textView);
            this.textView = textView;
        }
    }
}

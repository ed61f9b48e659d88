package bramevio.trueme.ui.widget;

import android.content.Context;

/**
 * The list of the wallet's payment stores: the store rows and dividers of MelreZaHistoryAdapter.
 */
public class WalletStoreListAdapter extends MelreZaHistoryAdapter {
    public WalletStoreListAdapter(Context context) {
        super(context);
    }
}

/*
 * Mutable bundle describing one wallet transfer: receiver, QR payload, credit item, amount, mode,
 * flags and notes, plus the activity and handler involved. Every field is public and unvalidated.
 */
package bramevio.trueme.model.models;

import android.app.Activity;
import android.os.Handler;

import bramevio.trueme.cloud.ruby.model.d2.MelreZaQRCode;

import java.lang.ref.WeakReference;

public class HDWalletTransferInfo {
    public ContactShortcut mReceiverContact = null;
    public MelreZaQRCode melreZaQRCode;
    public CreditTransferItem creditItem;
    public double mCreditPoint = 0.0;
    public int mMode = 0;
    public Activity mActivity = null;
    public MsgHandler mHandler = null;

    public boolean mAutoDelete = false;
    public boolean bSentForSupporter = false;
    public boolean canTransfer = true;
    public String notes_2fa = "";
    public String mSendOutNote = "";
    public boolean mAmountUnlock = false;

    /**
     * Keeps the activity only through a weak reference, so the handler does not by itself keep the
     * activity alive.
     */
    public static class MsgHandler extends Handler {
        private WeakReference mWeakReference;
        public MsgHandler(Activity activity) {
            mWeakReference = new WeakReference<>(activity);
        }
    }
}

/*
 * Keeps at most one progress dialog fragment on screen through a FragmentManager that must be
 * supplied by setFragmentManager before anything can be shown. Both show methods check that type
 * is 1 to 11, status is 1 to 48, the listener is non-null and a manager is set, then close any
 * earlier dialog, pack type, status and text into a Bundle and show a new fragment. The dialog
 * field is the shared state: dismissing, or a failed show, resets it to null, and the update
 * methods forward to it only while it is attached.
 */
package app.progress;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import util.AppLogger;

/**
 * 落とし物ダイアログの制御を行う。<br>
 */
public class LostFoundDialogPresenter {
    /**
     * The tag joins AppLogger's shared prefix with the class name.
     */
    private static final String TAG = AppLogger.getTagPrefix() + "LostFoundDialogPresenter";  //!< ログタグ

    /**
     * Stays null until setFragmentManager is called, and both show methods return early while it
     * is null.
     */
    private FragmentManager fragmentManager;              //!< ダイアログ表示用のFragmentManager
    /**
     * Null means no dialog is tracked, so the update methods do nothing and dismissDialog returns
     * at once.
     */
    private LostFoundDialogFragment dialog = null;  //!< 表示用ダイアログ
    private boolean pending = false;

    public LostFoundDialogPresenter() {
    }

    /**
     * ダイアログを閉じる。
     */
    public void dismissDialog() {
        AppLogger.logDebug(TAG, "dismissDialog()");

        if (dialog == null) {
            // ダイアログが表示していない
            return;
        }
        // dismissAllowingStateLoss still closes the dialog after the host has saved its state,
        // where plain dismiss would throw.
        dialog.dismissAllowingStateLoss();
        // Cleared so that a second call returns early and the update methods stop forwarding.
        dialog = null;
    }

    /** The same as dismissDialog; some callers use this name. */
    public void dismiss() {
        dismissDialog();
    }

    /**
     * ダイアログ用のFragmentManagerを設定する。
     * @param  manager FragmentManager
     */
    public void setFragmentManager(FragmentManager manager) {
        // A null manager is logged but still stored, so the show methods later stop at their own
        // null check.
        if (manager == null) {
            AppLogger.logError(TAG, "setFragmentManager(): manager should not be null");
        }
        this.fragmentManager = manager;
    }

    /**
     * ダイアログを表示する。<br>
     * @param  type     ダイアログタイプ（1-11）
     * @param  status   初期ステータス（1-48）
     * @param  text     テキストメッセージ
     * @param  listener ダイアログボタン操作シグナル用リスナー
     */
    public void showDialog(int type, int status, String text, LostFoundDialogFragment.ActionListener listener) {
        AppLogger.logDebugFormat(TAG, "showDialog(): type = %d, default status = %d", type, status);

        // For example, type 12 or status 0 fails here, and any dialog already open is left as it
        // is.
        if ((type <= 0) || (type > 11) ||
                (status <= 0) || (status > 48)) {
            AppLogger.logError(TAG, "showDialog(): argument is invalid");
            return;
        }
        if (listener == null) {
            AppLogger.logError(TAG, "listener should not be null");
            return;
        }
        if (fragmentManager == null) {
            AppLogger.logError(TAG, "mFragmentManager should not be null");
            return;
        }

        // The old fragment is closed before the field is overwritten, since afterwards nothing
        // would refer to it.
        if (dialog != null) {
            // 前ダイアログが残っていたら削除
            dismissDialog();
        }

        // The fragment receives these values under these exact keys, and the listener is passed
        // separately through its setter.
        Bundle arguments = new Bundle();
        arguments.putInt("extra_dialog_type", type);
        arguments.putInt("extra_dialog_status", status);
        arguments.putString("extra_dialog_info", text);
        dialog = new LostFoundDialogFragment();
        dialog.setArguments(arguments);
        dialog.setListener(listener);

        try {
            // No tag is given, so this field is the only handle on the shown fragment.
            dialog.show(fragmentManager, null);
        } catch (Exception e) {
            AppLogger.logError(TAG, "DialogFragment show: Exception");
            // The failed fragment is dropped so later dismiss and update calls treat the dialog as
            // not shown.
            dialog = null;
            e.printStackTrace();
        }
    }

    /**
     * キャンセル不可能なダイアログを表示する。<br>
     * ユーザ操作でダイアログが閉じることはない。
     * @param type       ダイアログタイプ（1-11）
     * @param status     初期ステータス（1-48）
     * @param message    テキストメッセージ
     * @param listener   ダイアログボタン操作シグナル用リスナー
     */
    public void showNonCancelableDialog(int type, int status, String message, LostFoundDialogFragment.ActionListener listener) {
        AppLogger.logDebugFormat(TAG, "showDialog(): type = %d, default status = %d", type, status);

        if ((type <= 0) || (type > 11) ||
                (status <= 0) || (status > 48)) {
            AppLogger.logError(TAG, "showDialog(): argument is invalid");
            return;
        }

        if (listener == null) {
            AppLogger.logError(TAG, "listener should not be null");
            return;
        }
        if (fragmentManager == null) {
            AppLogger.logError(TAG, "mFragmentManager should not be null");
            return;
        }

        if (dialog != null) {
            // 前ダイアログが残っていたら削除
            dismissDialog();
        }

        Bundle arguments = new Bundle();
        arguments.putInt("extra_dialog_type", type);
        arguments.putInt("extra_dialog_status", status);
        arguments.putString("extra_dialog_info", message);
        dialog = new LostFoundDialogFragment();
        // Set before show so the back key and outside taps cannot close it, and only dismissDialog
        // does.
        dialog.setCancelable(false);
        dialog.setArguments(arguments);
        dialog.setListener(listener);

        try {
            dialog.show(fragmentManager, null);
        } catch (Exception e) {
            AppLogger.logError(TAG, "DialogFragment show: Exception");
            dialog = null;
            e.printStackTrace();
        }
    }

    /**
     * ダイアログ表示中ステータスの更新。
     * @param status ステータス
     */
    public void updateDialogStatus(int status) {
        AppLogger.logDebugFormat(TAG, "updateDialogStatus(): status = %d", status);

        if (dialog == null) {
            return;
        }
        // The status goes only to a fragment that is attached to its activity; otherwise it is
        // silently dropped.
        if (dialog.isAdded()) {
            dialog.updateStatus(status);
        }
    }

    /**
     * ダイアログ表示中のプログレスの数値表示更新。
     * @param progress プログレス
     */
    public void updateProgressText(int progress) {
        AppLogger.logDebugFormat(TAG, "updateProgressText(): prgress = %d", progress);

        if (dialog == null) {
            return;
        }
        // Dropped like a status update when the fragment is not attached.
        if (dialog.isAdded()) {
            dialog.setProgress(progress);
        }
    }
}

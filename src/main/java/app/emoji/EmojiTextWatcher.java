/*
 * Runs EmojiCompat over text as the user inserts it into an EditText. When emoji data is loaded,
 * onTextChanged processes only the inserted range. While loading is pending or not started, it
 * registers one shared init callback, which later calls refreshEditText to process the whole text.
 * setEnabled toggles the gate that onTextChanged checks and drops any pending callback.
 */
package app.emoji;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

final class EmojiTextWatcher implements TextWatcher {

    private final EditText editText;
    private boolean enabled;
    private EmojiCompat.InitCallback initCallback;
    private int maxEmojiCount = Integer.MAX_VALUE;
    private int minEmojiCount = 0;
    private final boolean useDefaultConfig;

    /**
     * The EditText is held weakly so a callback still registered with EmojiCompat does not keep
     * the view alive; a cleared reference yields null, which refreshEditText ignores.
     */
    private static class WeakEditTextCallback extends EmojiCompat.InitCallback {
        private final Reference<EditText> mEditTextRef;

        WeakEditTextCallback(EditText editText) {
            this.mEditTextRef = new WeakReference(editText);
        }

        @Override // androidx.emoji2.text.EmojiCompat.InitCallback
        public void onInitialized() {
            super.onInitialized();
            EmojiTextWatcher.refreshEditText(this.mEditTextRef.get(), EmojiCompat.LOAD_STATE_SUCCEEDED);
        }
    }

    EmojiTextWatcher(EditText editText, boolean useDefaultConfig) {
        this.editText = editText;
        this.useDefaultConfig = useDefaultConfig;
        this.enabled = true;
    }

    /**
     * The callback is created lazily and reused, so every registration passes the same object and
     * setEnabled can unregister it.
     */
    private EmojiCompat.InitCallback getInitCallback() {
        if (this.initCallback == null) {
            this.initCallback = new WeakEditTextCallback(this.editText);
        }
        return this.initCallback;
    }

    // Re-processes the whole text once emoji data has loaded (load state 1), keeping the selection.
    static void refreshEditText(EditText editText, int loadState) {
        // Detached views and a null EditText from a cleared reference are skipped; the selection
        // is read before processing so it can be restored afterwards.
        if (loadState == EmojiCompat.LOAD_STATE_SUCCEEDED && editText != null && editText.isAttachedToWindow()) {
            Editable editableText = editText.getEditableText();
            int selectionStart = Selection.getSelectionStart(editableText);
            int selectionEnd = Selection.getSelectionEnd(editableText);
            EmojiCompat.get().process(editableText);
            EmojiInputFilter.updateSelection(editableText, selectionStart, selectionEnd);
        }
    }

    /**
     * With useDefaultConfig true, processing goes ahead even when EmojiCompat reports it is not
     * configured.
     */
    private boolean shouldSkipProcessing() {
        return !this.enabled || (!this.useDefaultConfig && !EmojiCompat.isConfigured());
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    public void setEnabled(boolean enabled) {
        // Setting the current value again does nothing. Any change first drops the pending init
        // callback, and enabling also reprocesses the text, which takes effect only if loading
        // already succeeded.
        if (this.enabled != enabled) {
            if (this.initCallback != null) {
                EmojiCompat.get().unregisterInitCallback(this.initCallback);
            }
            this.enabled = enabled;
            if (enabled) {
                refreshEditText(this.editText, EmojiCompat.get().getLoadState());
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Only changes that do not shrink the text are processed. Typing one character gives
        // before 0 and count 1, so [start, start + 1) is processed; deleting one gives before 1
        // and count 0, so it is skipped. Layout-editor previews and non-Spannable text are skipped
        // too.
        if (!this.editText.isInEditMode() && !shouldSkipProcessing() && before <= count && (charSequence instanceof Spannable)) {
            int loadState = EmojiCompat.get().getLoadState();
            if (loadState == EmojiCompat.LOAD_STATE_LOADING) {
                EmojiCompat.get().registerInitCallback(getInitCallback());
            } else if (loadState == EmojiCompat.LOAD_STATE_SUCCEEDED) {
                EmojiCompat.get().process((Spannable) charSequence, start, start + count, this.maxEmojiCount, this.minEmojiCount);
            } else if (loadState == EmojiCompat.LOAD_STATE_DEFAULT) {
                EmojiCompat.get().registerInitCallback(getInitCallback());
            }
        }
    }
}

/*
 * Adds EmojiCompat processing to an EditText. The constructor builds an EnabledHelper, which
 * immediately attaches an EmojiTextWatcher and the emoji editable factory to the EditText. Callers
 * then pass the EditText's key listener and each input connection it creates through
 * filterKeyListener and onCreateInputConnection to have them wrapped. The enabled flag lives in
 * the watcher, so toggling it here changes what the watcher processes.
 */
package app.emoji;

import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import androidx.core.util.Preconditions;

public final class EmojiEditTextHelper {
    private final HelperBase helper;
    private int maxEmojiCount = Integer.MAX_VALUE;
    private int minEmojiCount = 0;

    private static class EnabledHelper extends HelperBase {
        private final EditText editText;
        private final EmojiTextWatcher watcher;

        /**
         * The watcher is created before it is registered, so it handles the very next text change;
         * the factory only affects editables the EditText creates after this call.
         */
        EnabledHelper(EditText editText, boolean useDefaultConfig) {
            this.editText = editText;
            this.watcher = new EmojiTextWatcher(this.editText, useDefaultConfig);
            this.editText.addTextChangedListener(this.watcher);
            this.editText.setEditableFactory(EmojiEditableFactory.getInstance());
        }

        @Override // app.emoji.EmojiEditTextHelper.HelperBase
        KeyListener filterKeyListener(KeyListener keyListener) {
            if (keyListener instanceof EmojiKeyListener) {
                return keyListener;
            }
            if (keyListener == null) {
                return null;
            }
            if (keyListener instanceof NumberKeyListener) {
                return keyListener;
            }
            return new EmojiKeyListener(keyListener);
        }

        @Override // app.emoji.EmojiEditTextHelper.HelperBase
        boolean isEnabled() {
            return this.watcher.isEnabled();
        }

        @Override // app.emoji.EmojiEditTextHelper.HelperBase
        InputConnection onCreateInputConnection(InputConnection inputConnection, EditorInfo editorInfo) {
            if (inputConnection instanceof EmojiInputConnection) {
                return inputConnection;
            }
            return new EmojiInputConnection(this.editText, inputConnection, editorInfo);
        }

        @Override // app.emoji.EmojiEditTextHelper.HelperBase
        void setEnabled(boolean enabled) {
            this.watcher.setEnabled(enabled);
        }
    }

    /**
     * The outer class delegates every call to this abstraction, and its constructor always
     * installs EnabledHelper.
     */
    static abstract class HelperBase {
        abstract KeyListener filterKeyListener(KeyListener keyListener);

        abstract boolean isEnabled();

        abstract InputConnection onCreateInputConnection(InputConnection inputConnection, EditorInfo editorInfo);

        abstract void setEnabled(boolean enabled);

        HelperBase() {
        }
    }

    public EmojiEditTextHelper(EditText editText, boolean useDefaultConfig) {
        // A null editText throws NullPointerException with this message before any listener is
        // attached.
        Preconditions.checkNotNull(editText, "editText cannot be null");
        this.helper = new EnabledHelper(editText, useDefaultConfig);
    }

    public KeyListener filterKeyListener(KeyListener keyListener) {
        return this.helper.filterKeyListener(keyListener);
    }

    public boolean isEnabled() {
        return this.helper.isEnabled();
    }

    public InputConnection onCreateInputConnection(InputConnection inputConnection, EditorInfo editorInfo) {
        // A null connection is passed straight back instead of being wrapped.
        if (inputConnection == null) {
            return null;
        }
        return this.helper.onCreateInputConnection(inputConnection, editorInfo);
    }

    public void setEnabled(boolean enabled) {
        this.helper.setEnabled(enabled);
    }
}

/*
 * Wraps a text view's input connection so that keyboard delete requests reach EmojiCompat first.
 * EmojiCompat can remove a whole emoji; the wrapped connection handles the request only when
 * EmojiCompat does not. Construction also records EmojiCompat's details in the editor info that
 * the keyboard receives.
 */
package app.emoji;

import android.text.Editable;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;

/**
 * An input connection whose surrounding-text deletes remove whole emoji through EmojiCompat.
 */
final class EmojiInputConnection extends InputConnectionWrapper {
    private final TextView textView;

    EmojiInputConnection(TextView textView, InputConnection inputConnection, EditorInfo outAttrs) {
        super(inputConnection, false);
        this.textView = textView;
        // Writes EmojiCompat's metadata into outAttrs so the keyboard can tell which emoji this
        // editor can show.
        EmojiCompat.get().updateEditorInfo(outAttrs);
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        // The false flag counts lengths in UTF-16 chars, while the code-point variant below passes
        // true.
        return EmojiCompat.handleDeleteSurroundingText(this, getEditable(), beforeLength, afterLength, false)
                || super.deleteSurroundingText(beforeLength, afterLength);
    }

    @Override
    public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        return EmojiCompat.handleDeleteSurroundingText(this, getEditable(), beforeLength, afterLength, true)
                || super.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
    }

    private Editable getEditable() {
        return textView.getEditableText();
    }
}

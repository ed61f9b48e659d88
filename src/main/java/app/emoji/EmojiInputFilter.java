package app.emoji;

import android.text.Selection;
import android.text.Spannable;

/**
 * Input filtering helpers for emoji-aware text views.
 */
final class EmojiInputFilter {
    private EmojiInputFilter() {
    }

    /**
     * Puts back a selection after the text was re-processed; a negative end keeps a caret at start,
     * a negative start leaves the selection as it is.
     */
    static void updateSelection(Spannable spannable, int start, int end) {
        if (start >= 0 && end >= 0) {
            Selection.setSelection(spannable, start, end);
        } else if (start >= 0) {
            Selection.setSelection(spannable, start);
        } else if (end >= 0) {
            Selection.setSelection(spannable, end);
        }
    }
}

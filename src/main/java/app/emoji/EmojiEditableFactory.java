package app.emoji;

import android.text.Editable;
import android.text.SpannableStringBuilder;

/**
 * Makes the Editable of an emoji-aware EditText: a SpannableStringBuilder, so the emoji spans set
 * on it stay attached while the text is edited.
 */
final class EmojiEditableFactory extends Editable.Factory {
    private static final EmojiEditableFactory INSTANCE = new EmojiEditableFactory();

    public static Editable.Factory getInstance() {
        return INSTANCE;
    }

    @Override
    public Editable newEditable(CharSequence source) {
        return new SpannableStringBuilder(source);
    }
}

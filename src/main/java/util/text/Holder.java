package util.text;

/**
 * An immutable piece of text; append returns a new one with the value's text added.
 */
public final class Holder implements CharSequence {
    private final String text;

    private Holder(String text) {
        this.text = text;
    }

    public static Holder of(String text) {
        return new Holder(text);
    }

    public Holder append(Object value) {
        return new Holder(text + value);
    }

    @Override
    public int length() {
        return text.length();
    }

    @Override
    public char charAt(int index) {
        return text.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return text.subSequence(start, end);
    }

    @Override
    public String toString() {
        return text;
    }
}

/*
 * Turns a byte array into upper-case hex text, two digits per byte joined by '-' and prefixed with
 * "(0x) ". Null or empty input gives "" with no prefix.
 */
package app.hex;

public abstract class HexFormatter {

    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHexString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        // Each byte takes three slots except the last, which has no trailing '-'. For {0x0A, 0xFF}
        // that is 2*3-1 = 5 chars, giving "(0x) 0A-FF".
        char[] hexChars = new char[bytes.length * 3 - 1];
        for (int j = 0; j < bytes.length; j++) {
            final int i = bytes[j] & 0xff;
            final int offset = j * 3;
            hexChars[offset] = HEX_DIGITS[i >>> 4];
            hexChars[offset + 1] = HEX_DIGITS[i & 0x0f];
            if (j != bytes.length - 1) {
                hexChars[offset + 2] = '-';
            }
        }
        return "(0x) " + new String(hexChars);
    }

    /**
     * The same text as toHexString, under the name the key helpers call.
     */
    public static String format(byte[] bytes) {
        return toHexString(bytes);
    }
}

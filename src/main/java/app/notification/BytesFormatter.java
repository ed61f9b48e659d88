package app.notification;

import android.media.AudioManager;

import java.nio.charset.StandardCharsets;

/**
 * Byte helpers shared by the codec, crypto and call code: hex text for logs and fixed codec
 * configs, and the text/bytes form of message content. It also keeps the audio service that
 * PhoneCore hands over before the call engine is built.
 */
public final class BytesFormatter {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private static AudioManager sAudioManager;

    private BytesFormatter() {
    }

    public static void setAudioManager(AudioManager audioManager) {
        sAudioManager = audioManager;
    }

    /** Lower-case hex of the bytes, "null" for none. */
    public static String format(byte[] data) {
        if (data == null) {
            return "null";
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[i * 2] = HEX[(data[i] >> 4) & 0xf];
            out[i * 2 + 1] = HEX[data[i] & 0xf];
        }
        return new String(out);
    }

    /** Bytes of a hex string (either case); an odd length or a non-hex digit is refused. */
    public static byte[] parseHex(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length: " + hex.length());
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(i * 2), 16);
            int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not a hex digit at " + (i * 2));
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    public static byte[] textToBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String bytesToText(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
}

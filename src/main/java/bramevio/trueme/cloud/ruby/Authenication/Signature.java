package bramevio.trueme.cloud.ruby.Authenication;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * ECDSA signature formats: a key device signs in the raw form r || s (two halves of equal length);
 * the servers take ASN.1 DER, SEQUENCE { INTEGER r, INTEGER s }.
 */
public class Signature {

    /**
     * The DER form of a raw r || s signature; null for an empty or odd-length input.
     */
    public static byte[] convertToDER(byte[] rawSignature) {
        if (rawSignature == null || rawSignature.length == 0 || rawSignature.length % 2 != 0) {
            return null;
        }
        int half = rawSignature.length / 2;
        byte[] r = new byte[half];
        byte[] s = new byte[half];
        System.arraycopy(rawSignature, 0, r, 0, half);
        System.arraycopy(rawSignature, half, s, 0, half);
        byte[] rInt = new BigInteger(1, r).toByteArray();
        byte[] sInt = new BigInteger(1, s).toByteArray();

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeElement(body, 0x02, rInt);
        writeElement(body, 0x02, sInt);
        ByteArrayOutputStream der = new ByteArrayOutputStream();
        writeElement(der, 0x30, body.toByteArray());
        return der.toByteArray();
    }

    private static void writeElement(ByteArrayOutputStream out, int tag, byte[] content) {
        out.write(tag);
        if (content.length < 0x80) {
            out.write(content.length);
        } else if (content.length < 0x100) {
            out.write(0x81);
            out.write(content.length);
        } else {
            out.write(0x82);
            out.write(content.length >> 8);
            out.write(content.length & 0xff);
        }
        out.write(content, 0, content.length);
    }
}

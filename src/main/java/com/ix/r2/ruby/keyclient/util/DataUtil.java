/*
 * Static helpers for hex text, DER signature encoding and secp256k1 elliptic-curve keys built
 * through the SpongyCastle "SC" provider. bytesToHexString and hexStringToBytes convert between
 * bytes and two hex digits per byte, and AsciiToInt is the digit decoder that the parsing and
 * checking methods share. convertToDER splits a raw signature into r and s halves and wraps them
 * in an ASN.1 sequence of two integers. testKeyPair recomputes a public point from a private
 * scalar and compares its uncompressed encoding with the given bytes. The class keeps no mutable
 * state.
 */
package com.ix.r2.ruby.keyclient.util;

import com.ix.r2.ruby.keyclient.impl.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.DEROutputStream;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.interfaces.ECPrivateKey;
import org.spongycastle.jce.interfaces.ECPublicKey;
import org.spongycastle.jce.spec.ECNamedCurveParameterSpec;
import org.spongycastle.jce.spec.ECParameterSpec;
import org.spongycastle.jce.spec.ECPrivateKeySpec;
import org.spongycastle.jce.spec.ECPublicKeySpec;
import org.spongycastle.math.ec.ECPoint;

public class DataUtil {

    /**
     * Computed once when the class is initialised, so a later LogUtils.setTagPrefix call does not
     * change this tag.
     */
    private static final String TAG = LogUtils.getTagPrefix() + DataUtil.class.getSimpleName();

    /**
     * A null input gives an empty string; otherwise each byte becomes two lowercase digits, high
     * nibble first, so {0x0A, 0xFF} gives "0aff".
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking turns a negative byte such as -1 into 255, so that v >>> 4 stays within
            // 0..15 and indexes hexArray.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * The first half of the input becomes r and the second half becomes s, so a 64-byte input
     * gives two 32-byte integers. With an odd length the extra byte goes to s. The method returns
     * null if writing the DER sequence throws.
     */
    public static byte[] convertToDER(byte[] byteSignature) {
        byte[] r = Arrays.copyOfRange(byteSignature, 0, byteSignature.length / 2);
        byte[] s = Arrays.copyOfRange(byteSignature, byteSignature.length / 2, byteSignature.length);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DEROutputStream der = new DEROutputStream(buf);
        ASN1EncodableVector sig = new ASN1EncodableVector();
        // The signum of 1 reads each half as unsigned, so a leading byte of 0x80 or more still
        // encodes as a positive INTEGER.
        sig.add(new ASN1Integer(new BigInteger(1, r)));
        sig.add(new ASN1Integer(new BigInteger(1, s)));
        try {
            der.writeObject(new DERSequence(sig));
            return buf.toByteArray();
        } catch (IOException e) {
            e.getStackTrace();
        }
        return null;
    }

    public static ECPublicKey generateECPublicKey(byte[] publicKeyBytes) throws Exception {
        ECParameterSpec spec = ECNamedCurveTable.getParameterSpec("secp256k1");
        // Throws if the bytes are not a valid point encoding on this curve.
        org.spongycastle.math.ec.ECPoint point = spec.getCurve().decodePoint(publicKeyBytes);
        ECPublicKeySpec keySpec = new ECPublicKeySpec(point, spec);

        // Needs the "SC" provider to be registered, or getInstance throws.
        KeyFactory keyFactory = KeyFactory.getInstance("ECDH", "SC");
        PublicKey publicKey = keyFactory.generatePublic(keySpec);
        return (ECPublicKey) publicKey;

    }

    /**
     * A trailing odd character is dropped, because the length is halved. Characters are not
     * checked here, so isHexString is the check. For example, "0aff" gives {0x0A, (byte) 0xFF}.
     */
    public static byte[] hexStringToBytes(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) ((AsciiToInt(hex.charAt(i * 2)) << 4) + AsciiToInt(hex.charAt(i * 2 + 1)));

        }
        return result;
    }

    /**
     * If the first digit is 8 or more, the top bit of the first byte would be set. A zero byte is
     * then prepended so that the value stays positive when read as a signed big-endian integer.
     * For example, "80ff" gives {0x00, (byte) 0x80, (byte) 0xFF}, while "7f" gives {0x7F}. An
     * empty string throws at charAt(0).
     */
    public static byte[] hexStringToSignPaddingBytes(String hex) {
        byte[] result;
        boolean paddingByte = false;
        if (AsciiToInt(hex.charAt(0)) >= 8) {
            result = new byte[hex.length() / 2 + 1];
            paddingByte = true;
            result[0] = 0; // padding a zero byte
        } else {
            result = new byte[hex.length() / 2];
        }
        for (int i = 0; i < hex.length() / 2; i++) {
            char c1 = hex.charAt(i * 2);
            char c2 = hex.charAt(i * 2 + 1);
            // With padding, every decoded byte moves one slot right, behind the leading zero.
            if (paddingByte) {
                result[i + 1] = (byte) ((AsciiToInt(c1) << 4) + AsciiToInt(c2));
            } else {
                result[i] = (byte) ((AsciiToInt(c1) << 4) + AsciiToInt(c2));
            }
        }
        return result;
    }

    /**
     * A null input gives false, and an empty string gives true because the loop never runs.
     */
    public static boolean isHexString(String hex) {
        if (hex == null) {
            return false;
        }
        int end = hex.length();
        for (int i = 0; i < end; i++) {
            char c = hex.charAt(i);
            int digit = AsciiToInt(c);
            // AsciiToInt maps ':' to '?' into 10..15, so that range is rejected separately. As a
            // result only 0-9, A-F and a-f pass.
            if (digit < 0 || digit >= 16 || (c > '9' && c < 'A')) {
                return false;
            }
        }
        return true;
    }

    public static PrivateKey loadPrivateKey(byte[] privateKeyBytes) throws Exception {
        ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec("secp256k1");
        // The bytes are read as an unsigned big-endian scalar, and its range is not checked here.
        ECPrivateKeySpec privateKeySpec = new ECPrivateKeySpec(new BigInteger(1, privateKeyBytes), spec);
        KeyFactory keyFactory = KeyFactory.getInstance("ECDH", "SC");
        return keyFactory.generatePrivate(privateKeySpec);
    }

    /**
     * Any exception, a length mismatch or a single differing byte gives false, each logged under
     * TAG.
     */
    public static boolean testKeyPair(byte[] privateKeyBytes, byte[] publicKeyBytes) {
        if (privateKeyBytes == null || publicKeyBytes == null) {
            LogUtils.e(TAG, "testKeyPair invalid input");
            return false;
        }
        try {
            ECPrivateKey privateKey = Util.generateECPrivateKey(privateKeyBytes);
            KeyFactory kf = KeyFactory.getInstance("ECDH", "SC");
            ECPrivateKeySpec prkSpec = kf.getKeySpec(privateKey, ECPrivateKeySpec.class);
            ECParameterSpec params = prkSpec.getParams();
            // The public point is the generator multiplied by the private scalar d.
            org.spongycastle.math.ec.ECPoint q = params.getG().multiply(prkSpec.getD());
            ECPublicKeySpec pubSpec = new ECPublicKeySpec(q, params);
            ECPublicKey myPublicKey = (ECPublicKey) kf.generatePublic(pubSpec);
            // This is the uncompressed encoding, a 0x04 byte followed by X and Y, so a compressed
            // publicKeyBytes fails the length check.
            byte[] encoded = myPublicKey.getQ().getEncoded(false);
            int keyLen = publicKeyBytes.length;
            if (encoded == null || encoded.length != keyLen) {
                LogUtils.e(TAG, "testKeyPair invalid public key");
                return false;
            }
            for (int i = 0; i < keyLen; i++) {
                if (encoded[i] != publicKeyBytes[i]) {
                    LogUtils.e(TAG, "testKeyPair un-match public key");
                    return false;
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "testKeyPair exception: " + e.toString());
            return false;
        }
        return true;
    }

    /**
     * Indexed by a nibble value 0..15 in bytesToHexString.
     */
    protected static final char[] hexArray = "0123456789abcdef".toCharArray();

    /**
     * Either case maps to 10..15; most other characters fall outside 0..15, e.g. 'g' gives 16,
     * but ':' to '?' give 10..15.
     */
    private static int AsciiToInt(char ch) {
        if (ch >= 'A' && ch < 'a') {
            return ch - 'A' + 10;
        }
        // Every character from 'a' upward lands here, so 'g' gives 16 and is out of range.
        if (ch >= 'a') {
            return ch - 'a' + 10;
        }
        // Characters below '0' give negative values.
        return ch - '0';
    }
}

/*
 * Static helpers for byte arrays and hex text, and for building secp256k1 elliptic-curve keys with
 * SpongyCastle. The hex helpers read two characters per byte and write lowercase output. The key
 * builders take raw private key bytes or an encoded public point.
 */
package com.ix.r2.ruby.keyclient.impl;

import com.ix.r2.ruby.keyclient.util.LogUtils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

import org.spongycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.ECPointUtil;
import org.spongycastle.jce.interfaces.ECPrivateKey;
import org.spongycastle.jce.interfaces.ECPublicKey;
import org.spongycastle.jce.spec.ECNamedCurveParameterSpec;
import org.spongycastle.jce.spec.ECParameterSpec;
import org.spongycastle.jce.spec.ECPrivateKeySpec;
import org.spongycastle.jce.spec.ECPublicKeySpec;
import org.spongycastle.math.ec.ECCurve;

public class Util {
    private static final String TAG = LogUtils.getTagPrefix() + "Util";
    /**
     * Lowercase digits, so bytesToHexString always yields lowercase text.
     */
    protected static final char[] hexArray = "0123456789abcdef".toCharArray();

    public static byte[] fillByteArrayTo32(byte[] input) {
        // A 32-byte input is returned as the same array, not a copy.
        if (input != null && input.length == 32) {
            return input;
        }

        byte[] output = new byte[32];
        for (int i = 0; i < 32; i++) {
            output[i] = 0;
        }

        if (input == null || input.length >= 32) {
            return output;
        }

        // Left-pad shorter input with zeros
        for (int i = 0; i < input.length; i++) {
            // For a 30-byte input, input[0] goes to output[2] and input[29] to output[31], which
            // leaves output[0] and output[1] zero.
            output[32 - input.length + i] = input[i];
        }
        return output;
    }

    public static ECPrivateKey generateECPrivateKey(byte[] privateKey)
            throws java.lang.Exception
    {
        ECNamedCurveParameterSpec ecSpec = ECNamedCurveTable.getParameterSpec("secp256k1");
        // BigInteger with signum 1 reads the bytes as an unsigned big-endian number, so a leading
        // byte of 0x80 or higher doesn't make the key negative.
        ECPrivateKeySpec prvkey = new ECPrivateKeySpec(new BigInteger(1, privateKey), ecSpec);
        // Both key builders ask for the SpongyCastle provider by the name SC, which must be
        // registered with the JCA before these calls.
        KeyFactory kf = KeyFactory.getInstance("ECDH", "SC");
        return (ECPrivateKey) kf.generatePrivate(prvkey);
    }

    public static ECPublicKey generateECPublicKey(byte[] publicKey)
            throws java.lang.Exception
    {
        ECParameterSpec ecSpec = ECNamedCurveTable.getParameterSpec("secp256k1");
        ECCurve curve = ecSpec.getCurve();
        // The bytes must be a SEC-encoded point on the curve, compressed or uncompressed, or
        // decodePoint throws.
        org.spongycastle.math.ec.ECPoint pKey = curve.decodePoint(publicKey);
        ECPublicKeySpec pubSpec = new ECPublicKeySpec(pKey, ecSpec);
        KeyFactory kf = KeyFactory.getInstance("ECDH", "SC");
        return (ECPublicKey) kf.generatePublic(pubSpec);
    }

    public static byte[] StringToBytes(String hex) {
        int len = hex.length();
        LogUtils.d(TAG, "length="+len);
        byte[] data = new byte[len / 2];
        // Each pair of characters makes one byte, so an odd-length string loses its last
        // character. For example, "0aF" gives the single byte 0x0a.
        for (int i = 0; i + 1 < len; i += 2) {
            char char1 = hex.charAt(i);
            char char2 = hex.charAt(i + 1);
            int a = hexToInt(char1);
            int b = hexToInt(char2);
            data[i / 2] = (byte) ((a << 4) + b);
        }
        return data;
    }

    public static byte[] concatenateByteArrays(byte[] a, byte[] b) {
        // The result holds all of a followed by all of b, and neither input may be null.
        int length = a.length + b.length;
        byte[] result = new byte[length];
        for (int i = 0; i < a.length; i++) {
            result[i] = a[i];
        }
        for (int i = a.length; i < length; i++) {
            result[i] = b[i - a.length];
        }
        return result;
    }

    public static ECPublicKey ucPublicKeyToPublicKey(String ucPublicKey)
    {
        // The hex text is decoded first. Then the SpongyCastle curve and parameters are converted
        // to their java.security forms, so the default EC KeyFactory can build the key.
        byte[] publicKeyBytes = hexStringToBytes(ucPublicKey);

        ECParameterSpec ecSpec = ECNamedCurveTable.getParameterSpec("secp256k1");
        EllipticCurve curve = EC5Util.convertCurve(ecSpec.getCurve(), ecSpec.getSeed());
        ECPoint point = ECPointUtil.decodePoint(curve, publicKeyBytes);
        java.security.spec.ECParameterSpec params = EC5Util.convertSpec(curve, ecSpec);
        java.security.spec.ECPublicKeySpec keySpec = new java.security.spec.ECPublicKeySpec(point, params);

        ECPublicKey pubKey = null;
        try {
            KeyFactory kf = KeyFactory.getInstance("EC");

            pubKey = (ECPublicKey)kf.generatePublic(keySpec);
        }
        catch (Exception e) {
            LogUtils.e(TAG, "Caught Exception public key: " + e.toString());
        }

        return pubKey;
    }

    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }

        char[] hexStringChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns a negative byte into 0..255. For 0xAB, v is 171, which gives
            // hexArray[10] 'a' and hexArray[11] 'b', so the output is "ab".
            int v = bytes[j] & 0xFF;
            hexStringChars[j * 2] = hexArray[v >>> 4];
            hexStringChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexStringChars);
    }

    private static int hexToInt(char s) {
        // Uppercase letters are counted from 'A', lowercase from 'a', and everything else as a
        // digit, so 'F' and 'f' both give 15 and '7' gives 7.
        if (s >= 'A' && s < 'a') return (s - 'A' + 10);
        else if (s >= 'a') return (s - 'a' + 10);
        else return (s - '0');
    }

    public static byte[] hexStringToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i + 1 < len; i += 2) {
            char char1 = s.charAt(i);
            char char2 = s.charAt(i + 1);
            int a = hexToInt(char1);
            int b = hexToInt(char2);
            data[i / 2] = (byte)((a << 4) + b);
        }
        return data;
    }
}

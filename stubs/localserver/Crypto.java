/*
 * Part of the stand-in for the app's REST servers (see LocalServer): secp256k1 key agreement, ECDSA
 * verification and AES-CTR, as the app's key-server client and key uploads use them (spongycastle).
 */
package localserver;

import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.crypto.ec.CustomNamedCurves;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.crypto.signers.ECDSASigner;
import org.spongycastle.math.ec.ECPoint;
import org.spongycastle.util.BigIntegers;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Crypto {
    private static final X9ECParameters CURVE = CustomNamedCurves.getByName("secp256k1");
    private static final ECDomainParameters DOMAIN =
            new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH());
    static final SecureRandom RANDOM = new SecureRandom();

    private Crypto() {
    }

    /** A new key pair: {private key hex (32 bytes), uncompressed public key hex (65 bytes)}. */
    static String[] newKeyPair() {
        BigInteger d;
        do {
            d = new BigInteger(256, RANDOM);
        } while (d.signum() == 0 || d.compareTo(CURVE.getN()) >= 0);
        return new String[]{hex(BigIntegers.asUnsignedByteArray(32, d)), publicOf(hex(BigIntegers.asUnsignedByteArray(32, d)))};
    }

    static String publicOf(String privateHex) {
        return hex(CURVE.getG().multiply(new BigInteger(1, unhex(privateHex))).normalize().getEncoded(false));
    }

    /** The ECDH secret as JCE's "ECDH" agreement gives it: the x coordinate of d*Q, 32 bytes. */
    static byte[] sharedSecret(String privateHex, String publicHex) {
        ECPoint q = CURVE.getCurve().decodePoint(unhex(publicHex));
        ECPoint p = q.multiply(new BigInteger(1, unhex(privateHex))).normalize();
        return BigIntegers.asUnsignedByteArray(32, p.getAffineXCoord().toBigInteger());
    }

    /** AES-CTR with a random IV: hex(IV) + hex(cipher text). */
    static String protect(byte[] key, byte[] plain) throws Exception {
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return hex(iv) + hex(c.doFinal(plain));
    }

    static byte[] revert(byte[] key, String protectedHex) throws Exception {
        if (protectedHex == null || protectedHex.length() < 32) throw new IllegalArgumentException("short data");
        Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(unhex(protectedHex.substring(0, 32))));
        return c.doFinal(unhex(protectedHex.substring(32)));
    }

    /** Verifies a DER ECDSA signature (hex) over SHA-256 of the text's UTF-8 bytes with a public key (hex). */
    static boolean verify(String publicHex, String text, String derSignatureHex) {
        try {
            ASN1Sequence seq = (ASN1Sequence) ASN1Primitive.fromByteArray(unhex(derSignatureHex));
            BigInteger r = ((ASN1Integer) seq.getObjectAt(0)).getValue();
            BigInteger s = ((ASN1Integer) seq.getObjectAt(1)).getValue();
            ECDSASigner signer = new ECDSASigner();
            signer.init(false, new ECPublicKeyParameters(CURVE.getCurve().decodePoint(unhex(publicHex)), DOMAIN));
            return signer.verifySignature(sha256(text.getBytes(StandardCharsets.UTF_8)), r, s);
        } catch (Exception e) {
            return false;
        }
    }

    static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        return sb.toString();
    }

    static byte[] unhex(String s) {
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}

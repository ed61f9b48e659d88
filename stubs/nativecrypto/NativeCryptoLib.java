// Stands in for native-crypto-lib, the native library behind NativeECCryptoProvider's key
// operations, which no registry serves: secp256k1 key pairs kept per key type, ECDSA
// (SHA-256; signatures raw r || s, verified from DER) and ECDH, done in Java with the served SpongyCastle.
package nativecrypto;

import com.ix.r2.ruby.keyclient.security.AgreementHolder;
import com.ix.r2.ruby.keyclient.security.FullSecretHolder;
import com.ix.r2.ruby.keyclient.security.PrivateKeyHolder;
import com.ix.r2.ruby.keyclient.security.PublicKeyHolder;
import com.ix.r2.ruby.keyclient.security.SecretHolder;
import com.ix.r2.ruby.keyclient.security.SignatureHolder;

import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.sec.SECNamedCurves;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.generators.ECKeyPairGenerator;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECKeyGenerationParameters;
import org.spongycastle.crypto.params.ECPrivateKeyParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.crypto.signers.ECDSASigner;
import org.spongycastle.crypto.signers.HMacDSAKCalculator;
import org.spongycastle.math.ec.ECPoint;
import org.spongycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public final class NativeCryptoLib {
    private static final X9ECParameters CURVE = SECNamedCurves.getByName("secp256k1");
    private static final ECDomainParameters DOMAIN =
            new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH());
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The key pair set for each key type: private scalar (32 bytes), public point (65 bytes). */
    private static final Map<Integer, byte[][]> KEYS = new HashMap<>();

    private NativeCryptoLib() {
    }

    /** A new key pair, kept for the type. */
    public static synchronized PrivateKeyHolder initPrivateKey(int type) {
        PrivateKeyHolder holder = getECCKeyPair();
        initKeys(type, holder.getPrivateBytes(), holder.getPublicBytes());
        return holder;
    }

    public static synchronized void initKeys(int type, byte[] privateKey, byte[] publicKey) {
        KEYS.put(type, new byte[][]{privateKey.clone(), publicKey.clone()});
    }

    public static synchronized PublicKeyHolder getPublicKey(int type) {
        byte[][] keys = KEYS.get(type);
        return keys == null ? null : new PublicKeyHolder(keys[1]);
    }

    public static PrivateKeyHolder getECCKeyPair() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(DOMAIN, RANDOM));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        BigInteger d = ((ECPrivateKeyParameters) pair.getPrivate()).getD();
        ECPoint q = ((ECPublicKeyParameters) pair.getPublic()).getQ();
        return new PrivateKeyHolder(BigIntegers.asUnsignedByteArray(32, d), q.getEncoded(false));
    }

    /**
     * SHA-256 ECDSA over the data with the type's private key, raw r || s (32 bytes each, as SignatureHolder holds
     * it; the app's callers convert it to DER); null without a key.
     */
    public static SignatureHolder ecdsaSign(int type, byte[] data) {
        BigInteger d = privateScalar(type);
        if (d == null) {
            return null;
        }
        ECDSASigner signer = new ECDSASigner(new HMacDSAKCalculator(new SHA256Digest()));
        signer.init(true, new ECPrivateKeyParameters(d, DOMAIN));
        BigInteger[] rs = signer.generateSignature(sha256(data));
        byte[] raw = new byte[64];
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, rs[0]), 0, raw, 0, 32);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, rs[1]), 0, raw, 32, 32);
        return new SignatureHolder(raw);
    }

    /** Checks a DER signature of the data against the given public key (33 or 65 bytes). */
    public static boolean ecdsaVerifyOther(int type, byte[] data, byte[] signature, byte[] publicKey) {
        try {
            ASN1Sequence seq = (ASN1Sequence) ASN1Primitive.fromByteArray(signature);
            BigInteger r = ((ASN1Integer) seq.getObjectAt(0)).getValue();
            BigInteger s = ((ASN1Integer) seq.getObjectAt(1)).getValue();
            ECDSASigner verifier = new ECDSASigner();
            verifier.init(false, new ECPublicKeyParameters(CURVE.getCurve().decodePoint(publicKey), DOMAIN));
            return verifier.verifySignature(sha256(data), r, s);
        } catch (Exception e) {
            return false;
        }
    }

    /** ECDH of the type's private key with the peer's point: the shared x coordinate. */
    public static AgreementHolder ecdhGetSelfAgreement(int type, byte[] publicKey) {
        ECPoint shared = sharedPoint(privateScalar(type), publicKey);
        return shared == null ? null
                : new AgreementHolder(null, new SecretHolder(BigIntegers.asUnsignedByteArray(32, shared.getAffineXCoord().toBigInteger())));
    }

    /** ECDH with the type's private key: the whole shared point, x then y. */
    public static FullSecretHolder ecdhGetSelfAgreementFull(int type, byte[] publicKey) {
        ECPoint shared = sharedPoint(privateScalar(type), publicKey);
        if (shared == null) {
            return null;
        }
        byte[] encoded = shared.getEncoded(false);
        byte[] xy = new byte[64];
        System.arraycopy(encoded, 1, xy, 0, 64);
        return new FullSecretHolder(xy);
    }

    /** ECDH with a new ephemeral key pair: its public point and the shared x coordinate. */
    public static AgreementHolder ecdhGetAgreement(byte[] publicKey) {
        PrivateKeyHolder ephemeral = getECCKeyPair();
        ECPoint shared = sharedPoint(new BigInteger(1, ephemeral.getPrivateBytes()), publicKey);
        return shared == null ? null
                : new AgreementHolder(ephemeral.getPublicBytes(),
                new SecretHolder(BigIntegers.asUnsignedByteArray(32, shared.getAffineXCoord().toBigInteger())));
    }

    private static synchronized BigInteger privateScalar(int type) {
        byte[][] keys = KEYS.get(type);
        if (keys == null) {
            return null;
        }
        BigInteger d = new BigInteger(1, keys[0]);
        return d.signum() == 0 ? null : d;
    }

    private static ECPoint sharedPoint(BigInteger d, byte[] publicKey) {
        if (d == null || publicKey == null) {
            return null;
        }
        try {
            ECPoint shared = CURVE.getCurve().decodePoint(publicKey).multiply(d).normalize();
            return shared.isInfinity() ? null : shared;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static byte[] sha256(byte[] data) {
        SHA256Digest digest = new SHA256Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }
}

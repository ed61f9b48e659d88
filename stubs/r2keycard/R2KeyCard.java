// Stands in for the R2 key card, a BLE device with a secure element that no registry serves and no
// test machine has. It holds its own secp256k1 key pairs (SE key, user key), the host and service
// public keys the app gives it, its mode state and its data pages, and answers the commands that
// CmdManager builds (CLA, INS, P1, P2, data) with output followed by a two-byte status word.
// Session commands use the key agreement R2SecurityKeyImpl computes on its side: ECDH of the host
// key with a new ephemeral key and with the SE key, SHA-256 derived AES-CTR key, IV and MAC key.
// R2KeyCardGatt puts it behind the GATT characteristics that BLEKeyClientImpl talks to.
package r2keycard;

import org.spongycastle.asn1.sec.SECNamedCurves;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.macs.HMac;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECPrivateKeyParameters;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.signers.ECDSASigner;
import org.spongycastle.crypto.signers.HMacDSAKCalculator;
import org.spongycastle.math.ec.ECPoint;
import org.spongycastle.util.BigIntegers;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class R2KeyCard {
    public static final int SW_SUCCESS = 0x9000;
    private static final int SW_CMD_NOT_SUPPORTED = 0x6601;
    private static final int SW_WRONG_MODE = 0x6602;
    private static final int SW_WRONG_LC = 0x6603;
    private static final int SW_KEY_NOT_ON_THE_CURVE = 0x66C6;
    private static final int SW_MISSING_SERVICE_PUBLIC_KEY = 0x6660;
    private static final int SW_MISSING_USER_PUBLIC_KEY = 0x6663;
    private static final int SW_HANDLE_ERROR = 0x6666;
    private static final int SW_PREAMBLE_ERROR = 0x6667;
    private static final int SW_MISSING_HOST_PUBLIC_KEY = 0x666D;

    private static final String STATE_INIT = "0000";
    private static final String STATE_PERSO = "0100";
    private static final String STATE_NORMAL = "0200";
    private static final String STATE_AUTH = "0300";

    private static final byte[] LABEL = "KVECDH256AES256IXRBYMOBWK000001".getBytes(StandardCharsets.UTF_8);
    private static final X9ECParameters CURVE = SECNamedCurves.getByName("secp256k1");
    private static final ECDomainParameters DOMAIN =
            new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH());
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String name;
    private final byte[] firmwareVersion = "R2 stand-in 1.0".getBytes(StandardCharsets.US_ASCII);
    private final byte[] memory = new byte[1344];
    private String state = STATE_INIT;
    private BigInteger seKey = newPrivateKey();
    private BigInteger userKey;
    private ECPoint hostPublicKey;
    private ECPoint servicePublicKey;
    private byte[] sessionKey;
    private byte[] sessionIv;
    private byte[] sessionHandle;
    private int sessionCounter;

    /** A card as it leaves the factory: an SE key pair, state INIT. */
    public R2KeyCard(String name) {
        this.name = name;
    }

    /** The advertised device name; the app looks for cards whose name starts with "IX". */
    public String getName() {
        return name;
    }

    /** The user public key, 04 || X || Y, or null before one is made. */
    public synchronized byte[] getUserPublicKey() {
        return userKey == null ? null : DOMAIN.getG().multiply(userKey).normalize().getEncoded(false);
    }

    /** Runs one command and gives its reply: output, then the status word. */
    public synchronized byte[] process(int cla, int ins, int p1, int p2, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int sw;
        try {
            sw = run(cla, ins, p1, p2, data == null ? new byte[0] : data, out);
        } catch (Exception e) {
            out.reset();
            sw = SW_WRONG_LC;
        }
        if (sw != SW_SUCCESS) {
            out.reset();
        }
        out.write(sw >> 8);
        out.write(sw);
        return out.toByteArray();
    }

    private int run(int cla, int ins, int p1, int p2, byte[] data, ByteArrayOutputStream out) throws Exception {
        switch (ins) {
            case 0x6b: // SET_BT_USER_MODE
                return SW_SUCCESS;
            case 0x10: // GET_MODE_STATE
                out.write(hex(state));
                return SW_SUCCESS;
            case 0x11: // GET_FW_VERSION
                out.write(firmwareVersion);
                return SW_SUCCESS;
            case 0x12: // GET_UID
                out.write(Arrays.copyOf(sha256(point(seKey)), 8));
                return SW_SUCCESS;
            case 0x16: // SET_SERVICE_PUBLIC_KEY
                servicePublicKey = decodePoint(data);
                if (servicePublicKey == null) {
                    return SW_KEY_NOT_ON_THE_CURVE;
                }
                if (STATE_INIT.equals(state)) {
                    state = STATE_PERSO;
                }
                return SW_SUCCESS;
            case 0x17: // GET_SERVICE_PUBLIC_KEY
                if (servicePublicKey == null) {
                    return SW_MISSING_SERVICE_PUBLIC_KEY;
                }
                out.write(xy(servicePublicKey));
                return SW_SUCCESS;
            case 0x18: // GEN_USER_KEY_PAIR (with or without a credential): its public key back
                userKey = newPrivateKey();
                state = STATE_NORMAL;
                out.write(point(userKey));
                return SW_SUCCESS;
            case 0x19: // SET_USER_KEY_PAIR: the private key leads
                if (data.length < 32) {
                    return SW_WRONG_LC;
                }
                userKey = new BigInteger(1, Arrays.copyOf(data, 32));
                state = STATE_NORMAL;
                return SW_SUCCESS;
            case 0x1a: // GET_USER_PUBLIC_KEY
                if (userKey == null) {
                    return SW_MISSING_USER_PUBLIC_KEY;
                }
                out.write(point(userKey));
                return SW_SUCCESS;
            case 0x1b: // GEN_RAND
                out.write(random(((data[0] & 0xff) << 8) | (data[1] & 0xff)));
                return SW_SUCCESS;
            case 0x1f: // GEN_SE_KEY_PAIR
                seKey = newPrivateKey();
                return SW_SUCCESS;
            case 0x1c: // GET_SE_PUBLIC_KEY
                out.write(point(seKey));
                return SW_SUCCESS;
            case 0x1d: // SET_HOST_PUBLIC_KEY
                hostPublicKey = decodePoint(data);
                return hostPublicKey == null ? SW_KEY_NOT_ON_THE_CURVE : SW_SUCCESS;
            case 0x1e: // GET_HOST_PUBLIC_KEY
                if (hostPublicKey == null) {
                    return SW_MISSING_HOST_PUBLIC_KEY;
                }
                out.write(xy(hostPublicKey));
                return SW_SUCCESS;
            case 0x90: // ECDH_ESTABLISH_SESSION
                return establishSession(out);
            case 0x91: // ECDSA_SIGN: handle || AES(aaaaaaaa || digest) -> AES(55555555 || r || s)
                return sessionCommand(data, out, 32, plain -> sign(plain));
            case 0x92: // ECIES_DERIVE_SHARED_SECRET: peer X || Y -> shared X
                return sessionCommand(data, out, 64, plain -> sharedX(plain));
            case 0x93: // ECDH_CLOSE
                if (sessionHandle == null || !Arrays.equals(sessionHandle, data)) {
                    return SW_HANDLE_ERROR;
                }
                closeSession();
                return SW_SUCCESS;
            case 0x94: // ECDH_GET_COUNTER
                out.write(BigIntegers.asUnsignedByteArray(32, BigInteger.valueOf(sessionCounter)));
                return SW_SUCCESS;
            case 0x95: // GEN_RAND_KEY: the length in P1 P2, the handle as data
                if (!isSessionHandle(data)) {
                    return SW_HANDLE_ERROR;
                }
                return sessionReply(random((p1 << 8) | p2), out);
            case 0x9a: // WRITE_PERSO_DATA
                System.arraycopy(data, 0, memory, (p1 << 8) | p2, data.length);
                return SW_SUCCESS;
            case 0x9b: // READ_PERSO_DATA
                int from = (p1 << 8) | p2;
                out.write(Arrays.copyOfRange(memory, from, Math.min(from + 256, 672)));
                return SW_SUCCESS;
            case 0x9c: // READ_DATA: the handle as data -> AES(55555555 || 256 bytes)
                if (!isSessionHandle(data)) {
                    return SW_HANDLE_ERROR;
                }
                int page = (p1 << 8) | p2;
                return sessionReply(Arrays.copyOfRange(memory, page, page + 256), out);
            case 0x9d: // WRITE_DATA: handle || AES(aaaaaaaa || data)
                int offset = (p1 << 8) | p2;
                return sessionCommand(data, out, 0, plain -> {
                    System.arraycopy(plain, 0, memory, offset, Math.min(plain.length, memory.length - offset));
                    return null;
                });
            default:
                return SW_CMD_NOT_SUPPORTED;
        }
    }

    private interface SessionWork {
        byte[] run(byte[] plain) throws Exception;
    }

    /** A new ephemeral key, the session keys derived as the app derives them, the MAC tag, a handle. */
    private int establishSession(ByteArrayOutputStream out) throws Exception {
        if (hostPublicKey == null) {
            return SW_MISSING_HOST_PUBLIC_KEY;
        }
        if (userKey == null) {
            return SW_WRONG_MODE;
        }
        BigInteger ephemeral = newPrivateKey();
        byte[] ze = xy(hostPublicKey.multiply(ephemeral).normalize());
        byte[] zs = xy(hostPublicKey.multiply(seKey).normalize());
        sessionKey = kdf(1, ze, zs);
        byte[] ivHash = kdf(2, ze, zs);
        sessionIv = Arrays.copyOf(ivHash, 16);
        byte[] macKey = new byte[32];
        System.arraycopy(ivHash, 16, macKey, 0, 16);
        System.arraycopy(kdf(3, ze, zs), 0, macKey, 16, 16);
        byte[] ephemeralData = random(32);
        HMac hMac = new HMac(new SHA256Digest());
        hMac.init(new KeyParameter(macKey));
        hMac.update(ephemeralData, 0, 32);
        byte[] tag = new byte[32];
        hMac.doFinal(tag, 0);
        sessionHandle = random(4);
        sessionCounter++;
        state = STATE_AUTH;
        out.write(point(ephemeral));
        out.write(ephemeralData);
        out.write(tag, 0, 16);
        out.write(sessionHandle);
        return SW_SUCCESS;
    }

    private int sessionCommand(byte[] data, ByteArrayOutputStream out, int length, SessionWork work) throws Exception {
        if (data.length < 8 || !isSessionHandle(Arrays.copyOf(data, 4))) {
            return SW_HANDLE_ERROR;
        }
        byte[] plain = aes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(data, 4, data.length));
        for (int i = 0; i < 4; i++) {
            if (plain[i] != (byte) 0xaa) {
                return SW_PREAMBLE_ERROR;
            }
        }
        byte[] body = Arrays.copyOfRange(plain, 4, plain.length);
        if (length > 0 && body.length != length) {
            return SW_WRONG_LC;
        }
        byte[] result = work.run(body);
        if (result == null) {
            return SW_SUCCESS;
        }
        return sessionReply(result, out);
    }

    private int sessionReply(byte[] result, ByteArrayOutputStream out) throws Exception {
        byte[] plain = new byte[4 + result.length];
        Arrays.fill(plain, 0, 4, (byte) 0x55);
        System.arraycopy(result, 0, plain, 4, result.length);
        out.write(aes(Cipher.ENCRYPT_MODE, plain));
        return SW_SUCCESS;
    }

    private boolean isSessionHandle(byte[] handle) {
        return sessionHandle != null && STATE_AUTH.equals(state) && Arrays.equals(sessionHandle, handle);
    }

    private void closeSession() {
        sessionKey = null;
        sessionIv = null;
        sessionHandle = null;
        state = STATE_NORMAL;
    }

    /** ECDSA with the user key over the given digest: r || s, 32 bytes each. */
    private byte[] sign(byte[] digest) {
        ECDSASigner signer = new ECDSASigner(new HMacDSAKCalculator(new SHA256Digest()));
        signer.init(true, new ECPrivateKeyParameters(userKey, DOMAIN));
        BigInteger[] rs = signer.generateSignature(digest);
        byte[] out = new byte[64];
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, rs[0]), 0, out, 0, 32);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, rs[1]), 0, out, 32, 32);
        return out;
    }

    /** ECDH of the user key with the peer's point: the shared X coordinate. */
    private byte[] sharedX(byte[] peerXY) {
        ECPoint peer = decodePoint(peerXY);
        if (peer == null) {
            throw new IllegalArgumentException("key not on the curve");
        }
        return BigIntegers.asUnsignedByteArray(32, peer.multiply(userKey).normalize().getAffineXCoord().toBigInteger());
    }

    private byte[] aes(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(mode, new SecretKeySpec(sessionKey, "AES"), new IvParameterSpec(sessionIv));
        return cipher.doFinal(data);
    }

    private static byte[] kdf(int counter, byte[] ze, byte[] zs) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(new byte[]{0, 0, 0, (byte) counter});
        digest.update(ze);
        digest.update(zs);
        digest.update(LABEL);
        return digest.digest();
    }

    private static BigInteger newPrivateKey() {
        BigInteger d;
        do {
            d = new BigInteger(256, RANDOM);
        } while (d.signum() == 0 || d.compareTo(DOMAIN.getN()) >= 0);
        return d;
    }

    /** The public point of a private key, X || Y (the app adds the 04 prefix itself). */
    private static byte[] point(BigInteger privateKey) {
        return xy(DOMAIN.getG().multiply(privateKey).normalize());
    }

    private static byte[] xy(ECPoint point) {
        return Arrays.copyOfRange(point.getEncoded(false), 1, 65);
    }

    /** X || Y, 04 || X || Y or a compressed point; null when it is not on the curve. */
    private static ECPoint decodePoint(byte[] data) {
        try {
            byte[] encoded = data;
            if (data.length == 64) {
                encoded = new byte[65];
                encoded[0] = 4;
                System.arraycopy(data, 0, encoded, 1, 64);
            }
            return CURVE.getCurve().decodePoint(encoded).normalize();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}

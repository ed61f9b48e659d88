// Robolectric wiring of the native-crypto-lib stand-in (stubs/nativecrypto/NativeCryptoLib): it
// carries NativeECCryptoProvider's nine native methods to NativeCryptoLib, since the native library
// itself cannot load here. The class's own static block still runs; its System.loadLibrary call is
// a no-op under Robolectric. Registered for every test in src/test/resources/robolectric.properties.
package nativecrypto;

import com.ix.r2.ruby.keyclient.security.AgreementHolder;
import com.ix.r2.ruby.keyclient.security.FullSecretHolder;
import com.ix.r2.ruby.keyclient.security.PrivateKeyHolder;
import com.ix.r2.ruby.keyclient.security.PublicKeyHolder;
import com.ix.r2.ruby.keyclient.security.SignatureHolder;
import com.ix.r2.ruby.keyclient.security.impl.NativeECCryptoProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeECCryptoProvider.class)
public class ShadowNativeECCryptoProvider {

    @Implementation
    protected PrivateKeyHolder InitPrivateKey(int type) {
        return NativeCryptoLib.initPrivateKey(type);
    }

    @Implementation
    protected void InitKeys(int type, byte[] privateKey, byte[] publicKey) {
        NativeCryptoLib.initKeys(type, privateKey, publicKey);
    }

    @Implementation
    protected SignatureHolder ECDSAsign(int type, byte[] data) {
        return NativeCryptoLib.ecdsaSign(type, data);
    }

    @Implementation
    protected boolean ECDSAVerifyOther(int type, byte[] data, byte[] signature, byte[] publicKey) {
        return NativeCryptoLib.ecdsaVerifyOther(type, data, signature, publicKey);
    }

    @Implementation
    protected AgreementHolder ECDHGetSelfAgreement(int type, byte[] publicKey) {
        return NativeCryptoLib.ecdhGetSelfAgreement(type, publicKey);
    }

    @Implementation
    protected FullSecretHolder ECDHGetSelfAgreementFull(int type, byte[] publicKey) {
        return NativeCryptoLib.ecdhGetSelfAgreementFull(type, publicKey);
    }

    @Implementation
    protected AgreementHolder ECDHGetAgreement(byte[] publicKey) {
        return NativeCryptoLib.ecdhGetAgreement(publicKey);
    }

    @Implementation
    protected PublicKeyHolder GetPublicKey(int type) {
        return NativeCryptoLib.getPublicKey(type);
    }

    @Implementation
    protected static PrivateKeyHolder GetECCKeyPair() {
        return NativeCryptoLib.getECCKeyPair();
    }
}

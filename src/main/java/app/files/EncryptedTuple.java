package app.files;

/**
 * One recipient's entry of an encrypted file or message: the content key wrapped for the owner of
 * selfPublicKey, with the ephemeral public key of the key agreement and the IV of the wrapping.
 */
public class EncryptedTuple {

    public String id;
    public byte[] selfPublicKey;
    public byte[] tempPublicKey;
    public byte[] encryptedKey;
    public byte[] vector;

    public EncryptedTuple(String id, byte[] selfPublicKey, byte[] tempPublicKey, byte[] encryptedKey, byte[] vector) {
        this.id = id;
        this.selfPublicKey = selfPublicKey;
        this.tempPublicKey = tempPublicKey;
        this.encryptedKey = encryptedKey;
        this.vector = vector;
    }
}

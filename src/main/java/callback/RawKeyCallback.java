package callback;

/** The raw content key and IV of an encrypted file, recovered from its header. */
public interface RawKeyCallback {
    void onRawKey(String path, byte[] rawKey, byte[] iv);

    void onFailed(int errorCode, String errorMessage);
}

package callback;

/** Result of decrypting a text. */
public interface DecryptCallback2 {
    void onText(String text);

    void onFailed(int errorCode, String errorMessage);
}

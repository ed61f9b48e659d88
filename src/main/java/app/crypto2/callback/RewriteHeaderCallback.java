package app.crypto2.callback;

/** An encrypted file written again with a new header. */
public interface RewriteHeaderCallback {
    void onRewriteHeader(String path);

    void onFailed(int errorCode, String errorMessage);
}

package app.crypto2.callback;

/** A file header (key tuples for each receiver) built for an encrypted file. */
public interface HeaderPreparedCallback {
    void onHeaderPrepared(byte[] header);

    void onFailed(int errorCode);
}

/*
 * Hands the player a new decrypting source on each request. Every source receives the same key and
 * IV arrays and keeps its own file handle and position.
 */
package app.crypto;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;

public class EncryptedDataSourceFactory implements DataSource.Factory {
    private Context context;
    private byte[] key, iv;

    public EncryptedDataSourceFactory(Context context, byte[] key, byte[] iv) {
        this.context = context;
        this.key = key;
        this.iv = iv;
    }

    @Override
    public DataSource createDataSource() {
        return new EncryptedDataSource(key, iv);
    }
}

package keyproxy;

import android.content.Context;

/** Stores and reads the host key info (the protected host key pair) for the key SDK. */
public interface HostKeyInfoProvider {
    String getHostKeyInfo(Context context);

    void setHostKeyInfo(Context context, String info);
}

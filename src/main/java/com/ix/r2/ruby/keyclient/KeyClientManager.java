/*
 * Hands out one shared KeyClient per client type, creating each BLEKeyClientImpl lazily on first
 * request, and checks whether a debug properties file is present in the public Downloads
 * directory.
 */
package com.ix.r2.ruby.keyclient;

import android.os.Environment;

import com.ix.r2.ruby.keyclient.impl.BLEKeyClientImpl;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class KeyClientManager {
    public static final int TYPE_ORIGIN_KEY_CLIENT = 1;
    public static final int TYPE_SPARE_KEY_CLIENT = 2;

    private static KeyClient instance;
    private static KeyClient instanceSpare;

    /**
     * True when the file can be opened for reading; a FileNotFoundException, for a missing file or
     * one that cannot be opened, gives false.
     */
    public static boolean isLocalKeyClientUsed() {
        boolean isUsed = true;
        File dirDownloadDir
                = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        try {
            FileInputStream file = new FileInputStream(dirDownloadDir.getAbsolutePath()
                            + File.separator + "casper_debug_cw.properties");
        } catch (FileNotFoundException e) {
            isUsed = false;
        }
        return isUsed;
    }

    /**
     * Returns the same origin-type client that getKeyClientInstance(TYPE_ORIGIN_KEY_CLIENT)
     * returns.
     */
    public static KeyClient getKeyClientInstance() {
        if (instance == null) {
            instance = new BLEKeyClientImpl(TYPE_ORIGIN_KEY_CLIENT);
        }
        return instance;
    }

    /**
     * Type 1 returns the origin client shared with the no-argument overload; every other value,
     * such as 2 or 0, returns the spare client built with type 2.
     */
    public static KeyClient getKeyClientInstance(int clientType) {
        if (clientType == TYPE_ORIGIN_KEY_CLIENT) {
            if (instance == null) {
                instance = new BLEKeyClientImpl(TYPE_ORIGIN_KEY_CLIENT);
            }
            return instance;
        } else {
            if (instanceSpare == null) {
                instanceSpare = new BLEKeyClientImpl(TYPE_SPARE_KEY_CLIENT);
            }
            return instanceSpare;
        }
    }
}

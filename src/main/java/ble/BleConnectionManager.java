package ble;

import android.bluetooth.BluetoothDevice;

/**
 * The badge's BLE connection (com.ix.ebadgesdk.ValleTroBleManager on the nordic BLE library).
 * Callbacks hears its connection events; each does nothing unless an implementation says so.
 */
public final class BleConnectionManager {
    private BleConnectionManager() {
    }

    public interface Callbacks {
        default void onDeviceConnected(BluetoothDevice device) {
        }

        default void onDeviceDisconnected(BluetoothDevice device) {
        }
    }
}

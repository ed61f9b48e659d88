/*
 * Gives the badge connection a callback object whose methods are all empty, so a subclass
 * overrides only the events it handles. The BLE manager calls the interface methods, while log and
 * onNotificationDataReceive are declared here without @Override.
 */
package badgeprotocol;

import android.bluetooth.BluetoothDevice;

import com.ix.ebadgesdk.struct.NotifyData;

import no.nordicsemi.android.ble.BleManagerCallbacks;
import no.nordicsemi.android.ble.data.Data;

/**
 * The badge connection's callbacks: the BLE manager's, the manager's log lines and the badge's
 * notifications. Each does nothing until a subclass overrides it.
 */
public class BleCallbacks implements BleManagerCallbacks {
    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
    }

    @Override
    public void onDeviceDisconnecting(BluetoothDevice device) {
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
    }

    @Override
    public void onLinkLossOccurred(BluetoothDevice device) {
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {
    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {
    }

    @Override
    public void onBondingRequired(BluetoothDevice device) {
    }

    @Override
    public void onBonded(BluetoothDevice device) {
    }

    @Override
    public void onBondingFailed(BluetoothDevice device) {
    }

    /**
     * Empty by default, so BLE errors are dropped silently unless a subclass overrides this.
     */
    @Override
    public void onError(BluetoothDevice device, String message, int errorCode) {
    }

    @Override
    public void onDeviceNotSupported(BluetoothDevice device) {
    }

    public void log(int priority, String message) {
    }

    /**
     * Receives a badge notification both as parsed NotifyData and as the raw Data it came from.
     */
    public void onNotificationDataReceive(BluetoothDevice device, NotifyData notifyData, Data rawData) {
    }
}

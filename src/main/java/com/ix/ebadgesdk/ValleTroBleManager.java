/*
 * Drives one BLE connection to a badge through the Nordic BLE library. GattCallback fills the
 * characteristic fields during discovery; the public write methods encode commands with
 * CommandEncoder and queue them on the control characteristic; incoming notifications are parsed
 * into NotifyData and passed to the registered BleCallbacks. Each write method returns without
 * sending while writeCharacteristic is null. The protected overrides exist so GattCallback can
 * build requests from this package.
 */
package com.ix.ebadgesdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import no.nordicsemi.android.ble.callback.DataReceivedCallback;

import com.ix.ebadgesdk.struct.NotifyData;

import badgeprotocol.BleCallbacks;
import badgeprotocol.CommandEncoder;
import app.hex.HexFormatter;

import badgemodel.ImageBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.MtuRequest;
import no.nordicsemi.android.ble.ValueChangedCallback;
import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.WriteRequest;

public class ValleTroBleManager extends BleManager {
    /**
     * Badge-specific service: the control characteristic takes command writes and the notify
     * characteristic carries the badge's replies.
     */
    static final UUID VALLETRO_SERVICE_UUID = UUID.fromString("0000a000-0000-1000-8000-00805f9b34fb");
    static final UUID CONTROL_CHARACTERISTIC_UUID = UUID.fromString("0000a101-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0000a102-0000-1000-8000-00805f9b34fb");

    /**
     * Standard Bluetooth SIG battery service and its battery level characteristic, looked up
     * during discovery.
     */
    static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");

    /**
     * Standard device information service and its firmware revision string characteristic.
     */
    static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID FIRMWARE_REVISION_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    /* package */ BluetoothGattCharacteristic writeCharacteristic;
    /* package */ BluetoothGattCharacteristic notifyCharacteristic;
    /* package */ BluetoothGattCharacteristic batteryLevelCharacteristic;
    /* package */ BluetoothGattCharacteristic firmwareRevisionCharacteristic;
    /* package */ boolean requiredServiceSupported;


    /**
     * Created once per manager and returned by getGattCallback(), so the library reports to the
     * instance that fills this manager's fields.
     */
    private final BleManager.BleManagerGattCallback gattCallback = new GattCallback(this);

    public ValleTroBleManager(Context context) {
        super(context);
    }

    public void writeIntValue(int value) {
        // Silently does nothing before discovery succeeds or after GattCallback.onServicesInvalidated() clears the
        // characteristic.
        if (writeCharacteristic == null) return;
        byte[] encodedData = CommandEncoder.encodeInt(value);
        // The request completes only once a notification arrives on notifyCharacteristic, with the
        // write as its trigger; split() breaks data longer than the current MTU allows into
        // several packets.
        waitForNotification(notifyCharacteristic)
                .trigger(writeCharacteristic(writeCharacteristic, encodedData)
                        .split()
                ).enqueue();
    }

    public void sendRequest(ImageBuffer imageBuffer) {
        if (writeCharacteristic == null) return;
        byte[] encodedData = CommandEncoder.encodeImageBuffer(imageBuffer);

        WriteRequest imageRequest = writeCharacteristic(writeCharacteristic, encodedData).split();
        // An atomic queue keeps other queued requests from running between the packets of this
        // image write.
        beginAtomicRequestQueue().add(imageRequest)
                .enqueue();
    }

    public void writeSchedule(int id, int displayMode, Date date, int startBlock,
         List buffers) {
        if (writeCharacteristic == null) return;
        byte[] encodedData = CommandEncoder.encodeSchedule(id, displayMode, date,
                startBlock, buffers);
        // Unlike writeIntValue, this completes once the packets are written, without waiting for a
        // reply notification.
        writeCharacteristic(writeCharacteristic, encodedData)
                .split()
                .enqueue();
    }

    public void writeIntArray(int[] values) {
        if (writeCharacteristic == null) return;
        byte[] encodedData = CommandEncoder.encodeIntArray(values);
        writeCharacteristic(writeCharacteristic, encodedData)
                .split()
                .enqueue();
    }

    @Override
    public void log(int priority, String message) {
        super.log(priority, message);
        // Log lines are forwarded only when the registered callbacks implement BleCallbacks;
        // otherwise they reach only the library's own logging.
        if (callbacks instanceof BleCallbacks) {
            ((BleCallbacks) callbacks).log(priority, message);
        }
    }

    /**
     * The library's GATT callback and requests are protected members of BleManager; these give
     * GattCallback, a class of this package, access to them.
     */
    abstract class BadgeGattCallback extends BleManagerGattCallback {
    }

    /**
     * Overridden so the method, still protected, becomes callable from GattCallback in this
     * package.
     */
    @Override
    protected MtuRequest requestMtu(int mtu) {
        return super.requestMtu(mtu);
    }

    @Override
    protected ValueChangedCallback setNotificationCallback(BluetoothGattCharacteristic characteristic) {
        return super.setNotificationCallback(characteristic);
    }

    @Override
    protected WriteRequest enableNotifications(BluetoothGattCharacteristic characteristic) {
        return super.enableNotifications(characteristic);
    }

    /**
     * The library asks for this callback to drive discovery, initialization and invalidation.
     */
    @Override
    protected BleManager.BleManagerGattCallback getGattCallback() {
        return gattCallback;
    }


    /**
     * Attached to notifyCharacteristic by GattCallback.initialize(); turns each notification into a
     * NotifyData.
     */
    DataReceivedCallback notificationCallback = new DataReceivedCallback() {
        @Override
        public void onDataReceived(BluetoothDevice bluetoothDevice, Data data) {
            Log.d("ValleTroBleManager", "onDataReceived: " + HexFormatter.toHexString(data.getValue()));
            byte[] raw_data = data.getValue();
            NotifyData notifyData = new NotifyData();
            ByteBuffer buffer = ByteBuffer.wrap(raw_data);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // Header fields are read little-endian starting at offset 0 of the wrapped
            // notification bytes.
            notifyData.readFrom(buffer, 0);

            // Payload takes every byte from index 6 on, so a 10-byte notification yields a 4-byte
            // payload.
            notifyData.payload = Arrays.copyOfRange(raw_data, 6, raw_data.length);
            ((BleCallbacks) callbacks).onNotificationDataReceive(bluetoothDevice, notifyData, data);
        }
    };
}
